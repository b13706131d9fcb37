/*
 * Adds limit and offset strings to the base credentials.
 */
package com.allenix.routelist.dto;

public class ListOfOperationsDto extends BaseDto{

    private String limit;
    private String offset;

    /**
     * Password comes last here, after limit and offset.
     */
    public ListOfOperationsDto(String token, String login, String mail, String limit, String offset, String password) {
        super(token, login, password, mail);
        this.limit = limit;
        this.offset = offset;
    }

    public String getLimit() {
        return limit;
    }

    public String getOffset() {
        return offset;
    }

    @Override
    public boolean isValid() {
        // Base credentials must pass first; limit and offset must then be non-empty, though
        // neither is parsed as a number.
        if (super.isValid()) {
            if (limit == null || "".equals(limit)) {
                return false;
            }
            if (offset == null || "".equals(offset)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
