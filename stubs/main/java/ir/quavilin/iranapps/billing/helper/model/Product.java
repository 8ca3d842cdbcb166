// Stand-in for the IranApps store client library (not served): a product's details as the store gives them.
package ir.quavilin.iranapps.billing.helper.model;

public class Product {
    public final String productId;
    public final String title;
    public final String description;
    public final String price;

    public Product(String productId, String title, String description, String price) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.price = price;
    }
}
