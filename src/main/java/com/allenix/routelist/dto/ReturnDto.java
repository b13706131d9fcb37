/*
 * Adds operation day, transaction number, amount and rgid to the base credentials; validation
 * requires the credential check and then all four fields non-empty.
 */
package com.allenix.routelist.dto;

public class ReturnDto extends BaseDto {

    private String opDay;
    private String transNum;
    private String amount;
    private String rgid;

    /**
     * Return fields come first, then token, login, mail and password; the base constructor
     * receives them reordered as token, login, password, mail.
     */
    public ReturnDto(String opDay, String transNum, String amount, String rgid, String token, String login, String mail, String password) {
        super(token, login, password, mail);
        this.opDay = opDay;
        this.transNum = transNum;
        this.amount = amount;
        this.rgid = rgid;
    }

    public String getOpDay() {
        return opDay;
    }

    public String getTransNum() {
        return transNum;
    }

    public String getAmount() {
        return amount;
    }

    public String getRgid() {
        return rgid;
    }

    @Override
    public boolean isValid() {
        // Checks run in field order and stop at the first empty one; amount is only tested for
        // presence, not parsed.
        if (super.isValid()) {
            if (opDay == null || "".equals(opDay)) {
                return false;
            }
            if (transNum == null || "".equals(transNum)) {
                return false;
            }
            if (amount == null || "".equals(amount)) {
                return false;
            }
            if (rgid == null || "".equals(rgid)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
