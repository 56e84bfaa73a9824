package jp.co.teltetia.billing;

/**
 * Holds values shared between the billing classes through static fields.
 */
public class UpdateResult {
    /**
     * The item ID of the item being purchased.
     */
    public static String itemKey;
    
    /**
     * The package name of this application.
     */
    public static String packageName;
}
