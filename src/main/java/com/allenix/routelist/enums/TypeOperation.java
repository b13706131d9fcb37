/*
 * Maps operation kinds to their string codes and back.
 */
package com.allenix.routelist.enums;

public enum TypeOperation {
    UNKNOWN(""),
    CARD_PAYMENT("CardPayment"),
    CASH_PAYMENT("CashPayment"),
    REVERSAL("Reversal"),
    CARD_REFUND("CardRefund"),
    CASH_REFUND("CashRefund"),
    GET_OPERATION_LIST("GetOperationList"),
    RECONCILIATION("Reconciliation");

    private final String code;

    TypeOperation(final String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans values in declaration order using exact, case-sensitive equals; a null or unmatched
     * code falls through to UNKNOWN rather than throwing.
     */
    public static TypeOperation getByCode(String code) {
        for(TypeOperation extAppTypeOperation : TypeOperation.values()){
            if(extAppTypeOperation.getCode().equals(code)){
                return extAppTypeOperation;
            }
        }
        return UNKNOWN;
    }
}
