/*
 * Holds card reader type and number on top of the base credentials, like the reconciliation
 * request; with no isValid override, the base credential check is its only validation.
 */
package com.allenix.routelist.dto;

public class ReversalDto extends BaseDto {

    private String cardReaderType;
    private String cardReaderNumber;

    public ReversalDto(String token, String login, String password, String mail, String cardReaderType, String cardReaderNumber) {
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
