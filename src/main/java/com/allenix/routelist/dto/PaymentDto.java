/*
 * Adds an item name, quantity and price, all strings, to the base credentials and requires each of
 * them on validation.
 */
package com.allenix.routelist.dto;

public class PaymentDto extends BaseDto {

    private String name;
    private String quantity;
    private String price;

    /**
     * Item fields come first, then token, login, mail and password, so mail precedes password,
     * unlike the base constructor.
     */
    public PaymentDto(String name, String quantity, String price, String token, String login, String mail, String password) {
        super(token, login, password, mail);
        this.name = name;
        this.quantity = quantity;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public boolean isValid() {
        // Any empty item field fails even when credentials pass; quantity and price are not
        // checked as numbers.
        if(super.isValid()){
            if(name==null || "".equals(name)){
                return false;
            }
            if(quantity==null || "".equals(quantity)){
                return false;
            }
            if(price==null || "".equals(price)){
                return false;
            }
            return true;
        }else{
            return false;
        }
    }
}
