/*
 * Button that carries a mapping from shopping cart field names to product field ids read from
 * JSON. The two-argument constructor builds on the given control and then parses the mapping. The
 * no-argument constructor leaves shoppingCartMapping null.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AddToCartButton extends NorranexButton {
    private List<ShoppingCartMappingItem> shoppingCartMapping;

    /**
     * These JSON keys hold the product field ids; they are instance fields, not static, so they
     * are reachable only through an instance.
     */
    public final String ITEM_ID_FIELD = "itemIdFieldId";
    public final String ITEM_NAME_FIELD = "itemNameFieldId";
    public final String ITEM_PRICE_FIELD = "itemPriceFieldId";
    public final String ITEM_DESC_FIELD = "itemDescFieldId";
    public final String ITEM_IMAGE_FIELD = "itemImageFieldId";

    public AddToCartButton() {
        super();
    }

    public AddToCartButton(Control control, JsonObject obj) {
        super(control);
        parseFromJson(obj);
    }

    private void parseFromJson(JsonObject obj) {
        // The list is rebuilt on each parse and absent keys are skipped, so the order is fixed as
        // itemId, name, price, description, image, but any entry may be missing. For example, with
        // only itemIdFieldId 7 and itemPriceFieldId 9, the list holds (itemId, 7) and then (price,
        // 9).
        shoppingCartMapping = new ArrayList<>();
        if(obj.has(ITEM_ID_FIELD)) {
            shoppingCartMapping.add(new ShoppingCartMappingItem("itemId", obj.get(ITEM_ID_FIELD).getAsString()));
        }
        if(obj.has(ITEM_NAME_FIELD)) {
            shoppingCartMapping.add(new ShoppingCartMappingItem("name", obj.get(ITEM_NAME_FIELD).getAsString()));
        }
        if(obj.has(ITEM_PRICE_FIELD)) {
            shoppingCartMapping.add(new ShoppingCartMappingItem("price", obj.get(ITEM_PRICE_FIELD).getAsString()));
        }
        if(obj.has(ITEM_DESC_FIELD)) {
            shoppingCartMapping.add(new ShoppingCartMappingItem("description", obj.get(ITEM_DESC_FIELD).getAsString()));
        }
        if(obj.has(ITEM_IMAGE_FIELD)) {
            shoppingCartMapping.add(new ShoppingCartMappingItem("image", obj.get(ITEM_IMAGE_FIELD).getAsString()));
        }
    }

    public List<ShoppingCartMappingItem> getShoppingCartMapping() {
        return shoppingCartMapping;
    }

    /**
     * Pairs a cart field name with the product field id mapped to it, both as strings.
     */
    public static class ShoppingCartMappingItem {
        public String shoppingCartFieldId;
        public String productsFieldId;

        public ShoppingCartMappingItem(String shoppingCartFieldId, String productsFieldId) {
            this.shoppingCartFieldId = shoppingCartFieldId;
            this.productsFieldId = productsFieldId;
        }
    }
}
