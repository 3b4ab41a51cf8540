package com.fennolor.apps.restapi.RESTAPI.Products;

/**
 * A product registration: the speaker the user registers with the account server, and when and
 * where it was bought.
 */
public class Products {
    public String email;
    public String sku;
    public int productId;
    public String serialNumber;
    public String dateOfPurchase;
    /** The phone's operating system the registration was made from. */
    public String operatingSystem;
    public String country;
    /** Where the registration was made, as the account server names it. */
    public String regSource;
    /** The account the registration belongs to (Users.uId). */
    public int userId;
    /** The product family of the chosen model, as the mappings list names it. */
    public int masterProductId;
    /** The kind of device the registration was made from. */
    public String deviceType;

    public Products() {
    }
}
