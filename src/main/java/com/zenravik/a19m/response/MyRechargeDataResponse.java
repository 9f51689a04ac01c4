package com.zenravik.a19m.response;

/**
 * One recharge option. id is what recharge/pay takes.
 */
public class MyRechargeDataResponse {
    private int id;
    private String name;
    private String price;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}
