/*
 * Plain data holder for a charge-price answer: country, currency and language strings, an ordered
 * list of price points, and one optional category whose channels are OrderDetail items.
 * ChargePriceTask fills it through the setters and add methods while parsing, and nothing here
 * checks the values.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

public class ChargePriceList {

    /**
     * Starts empty and grows only through addPricePoint. getPricePoints returns this same list, so
     * a caller that changes it changes the holder.
     */
    private List<PricePoint> pricePoints = new ArrayList<PricePoint>();

    /**
     * The string fields start as empty strings, so their getters do not return null unless a
     * setter stores null.
     */
    private String country = "";

    private String currency = "";

    private String language = "";

    private String extra = "";

    /**
     * Stays null unless setCategory is called. ChargePriceTask leaves it null when the response
     * has no categorys object.
     */
    private Category category;


    public void addPricePoint(PricePoint pricePoint) {
        pricePoints.add(pricePoint);
    }

    public List<PricePoint> getPricePoints() {
        return pricePoints;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }


    /**
     * One category whose channels list collects OrderDetail entries in the order they are added.
     * Of its fields, only the name and the channel list can be read back.
     */
    public static class Category {

        private int categoryId;
        private String categoryName;
        private String categoryIcon;
        private int categoryType;
        private int categorySort;

        private List<OrderDetail> channels = new ArrayList<OrderDetail>();

        public void addChannel(OrderDetail channel) {
            channels.add(channel);
        }

        public void setCategoryId(int categoryId) {
            this.categoryId = categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public void setCategoryIcon(String categoryIcon) {
            this.categoryIcon = categoryIcon;
        }

        public void setCategoryType(int categoryType) {
            this.categoryType = categoryType;
        }

        public void setCategorySort(int categorySort) {
            this.categorySort = categorySort;
        }

        public List<OrderDetail> getChannels() {
            return channels;
        }

    }

    /**
     * One price option. cyd and id are ints and amount is a double, and all three are 0 until they
     * are set.
     */
    public static class PricePoint {

        private int cyd;

        private double amount;

        private int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getCyd() {
            return cyd;
        }

        public void setCyd(int cyd) {
            this.cyd = cyd;
        }

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }
    }


}
