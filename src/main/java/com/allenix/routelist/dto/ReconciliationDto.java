/*
 * Adds card reader type and number to the base credentials; it does not override isValid, so only
 * the base credential check applies and both reader fields may be null or empty.
 */
package com.allenix.routelist.dto;

public class ReconciliationDto extends BaseDto {


    private String cardReaderType;
    private String cardReaderNumber;

    public ReconciliationDto(String token, String login, String password, String mail, String cardReaderType, String cardReaderNumber) {
        super(token, login, password, mail);
        this.cardReaderType = cardReaderType;
        this.cardReaderNumber = cardReaderNumber;
    }

    public String getCardReaderType() {
        return cardReaderType;
    }

    public String getCardReaderNumber() {
        return cardReaderNumber;
    }

}
