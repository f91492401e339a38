/*
 * Holds one catalogue product with its photos and types, and bases equality on product and section
 * only. Two Product objects with the same productId and sectionId count as one in lists, sets and
 * maps, whatever their count, name or price. Being Serializable, it can go into a Bundle or Intent
 * extra, and its photo and type classes are Serializable too.
 */
package com.cytetec.pro.data.model.shop;

import com.cytetec.pro.data.model.base.IHasId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A catalogue product. A Java bean because callers use both setCount(..) and `count =`.
 */
public class Product implements IHasId, Serializable {
    private String productId = "";
    private String providerId = "";
    /**
     * Null by default; Objects.equals treats two null section ids as equal.
     */
    private String sectionId;
    private String name = "";
    private String description = "";
    private String price = "0";
    private String image;
    private int count;
    private int sort;
    private List<ProductPhoto> photos = new ArrayList<>();
    private List<ProductType> types = new ArrayList<>();

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getProviderId() { return providerId; }
    public void setProviderId(String providerId) { this.providerId = providerId; }
    public String getSectionId() { return sectionId; }
    public void setSectionId(String sectionId) { this.sectionId = sectionId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public int getSort() { return sort; }
    public void setSort(int sort) { this.sort = sort; }
    public List<ProductPhoto> getPhotos() { return photos; }
    public void setPhotos(List<ProductPhoto> photos) { this.photos = photos; }
    public List<ProductType> getTypes() { return types; }
    public void setTypes(List<ProductType> types) { this.types = types; }

    // The same product stays equal while its count changes, so lists find it again.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Product)) return false;
        Product p = (Product) o;
        // For example, product "7" in sections "a" and "b" gives two unequal objects, so the same
        // product can sit in two sections at once.
        return Objects.equals(productId, p.productId) && Objects.equals(sectionId, p.sectionId);
    }

    /**
     * Hashes the same two fields that equals compares. If productId or sectionId changes while the
     * object is in a HashSet, or is a HashMap key, it stays filed under the old hash.
     */
    @Override
    public int hashCode() { return Objects.hash(productId, sectionId); }
}
