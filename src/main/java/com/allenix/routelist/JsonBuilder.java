/*
 * Builds JSON request bodies for payment, return, reversal, operation-list and reconciliation
 * calls by joining strings from DTO getters. Every value goes through escape and is written as a
 * quoted JSON string, numbers included. The shared addLogin and addPassword helpers add optional
 * credential members, each starting with its own comma, so each caller places them right after a
 * member that ends without a trailing comma.
 */
package com.allenix.routelist;

import com.allenix.routelist.dto.BaseDto;
import com.allenix.routelist.dto.ListOfOperationsDto;
import com.allenix.routelist.dto.PaymentDto;
import com.allenix.routelist.dto.ReconciliationDto;
import com.allenix.routelist.dto.ReturnDto;
import com.allenix.routelist.dto.ReversalDto;

public class JsonBuilder {

    /**
     * Puts name, quantity and price in a one-element array under items.item; the optional
     * credentials follow the closing brace of items.
     */
    public String createPaymentObject(PaymentDto paymentDto){
        String result =
        "{\"token\":\"" + escape(paymentDto.getToken()) +  "\"," +
                "\"mail\":\"" + escape(paymentDto.getMail()) + "\"," +
                "\"items\": {\n" +
                "    \"item\": [{\"itemName\":\"" + escape(paymentDto.getName())  +"\",\"buyCount\":\""+ escape(paymentDto.getQuantity()) + "\",\"price\":\"" +  escape(paymentDto.getPrice()) +"\"}]} " +
                addLogin(paymentDto)+
                addPassword(paymentDto)+
        "}";

        return result;
    }

    public String createReturnObject(ReturnDto returnDto){

        String result =
                "{\"token\":\"" + escape(returnDto.getToken()) + "\"," +
                        "\"mail\":\"" + escape(returnDto.getMail()) +  "\"," +
                        "\"numberOp\":\"" + escape(returnDto.getTransNum()) +  "\"," +
                        "\"opday\":\"" + escape(returnDto.getOpDay()) +  "\"," +
                        "\"amount\":\"" + escape(returnDto.getAmount()) +  "\"," +
                        "\"rgid\":\"" + escape(returnDto.getRgid()) +  "\" " +
                        addLogin(returnDto)+
                        addPassword(returnDto)+
                "}";


        return result;
    }

    public String createReversalObject(ReversalDto reversalDto){
        String result =
                "{\"token\":\"" + escape(reversalDto.getToken()) +  "\"," +
                        "\"mail\":\"" + escape(reversalDto.getMail()) +  "\" "+
                        addLogin(reversalDto)+
                        addPassword(reversalDto)+
                        ",\"reader_data\":{" +
                        "\"reader_type\":\"" + escape(reversalDto.getCardReaderType()) +  "\"," +
                        "\"reader_number\":\"" +  escape(reversalDto.getCardReaderNumber()) +  "\"" +
          "}}";

        return result;
    }

    public String createListOfOperationsObject(ListOfOperationsDto listOfOperationsDto){
        String result =
                "{\"token\":\"" + escape(listOfOperationsDto.getToken()) +  "\"," +
                        "\"mail\":\"" + escape(listOfOperationsDto.getMail()) +  "\"," +
                        "\"limit\":\"" + escape(listOfOperationsDto.getLimit()) + "\"," +
                        "\"offset\":\"" + escape(listOfOperationsDto.getOffset())  +  "\" " +
                        addLogin(listOfOperationsDto)+
                        addPassword(listOfOperationsDto)+
                        "}";
        return result;
    }

    public String createReconciliationObject(ReconciliationDto reconciliationDto){
        String result =
                "{\"token\":\"" + escape(reconciliationDto.getToken()) +  "\"," +
                        "\"reader_data\":{" +
                        "\"reader_type\":\"" + escape(reconciliationDto.getCardReaderType()) +  "\"," +
                        "\"reader_number\":\"" +  escape(reconciliationDto.getCardReaderNumber()) +  "\"}" +
                        ",\"mail\":\"" + escape(reconciliationDto.getMail()) +  "\" " +
                        addLogin(reconciliationDto)+
                        addPassword(reconciliationDto)+
                        "}";
        return result;
    }
    private String addPassword(BaseDto baseDto) {
        String result = "";
        // Null and the empty string both leave the member out entirely rather than writing an
        // empty password.
        if(baseDto.getPassword()!=null && !baseDto.getPassword().equals("")) {
            result =",\"password\":\"" + escape(baseDto.getPassword()) + "\"";
        }
        return result;
    }
    /**
     * Works like addPassword; every caller calls it first, so login always comes before password
     * in the output.
     */
    private String addLogin(BaseDto baseDto) {
        String result = "";
        if(baseDto.getLogin()!=null && !baseDto.getLogin().equals("")) {
            result =",\"login\":\"" + escape(baseDto.getLogin()) + "\"";
        }
        return result;
    }
    private static String escape(Object value) {
        // String.valueOf turns a null value into the four letters null, which then appear as a
        // quoted string, not as JSON null.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Quote and backslash get a backslash prefix, so a value a"b is written as a\"b.
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
