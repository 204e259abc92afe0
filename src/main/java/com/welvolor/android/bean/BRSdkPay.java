/*
 * Payment request bean that adds order and product fields to the role data inherited from
 * BRSdkRole, for passing to BRSdkApi.onPay. Every setter returns this, so a request can be built
 * in one chain. Each inherited setter is overridden only to narrow its return type to BRSdkPay. No
 * value is checked or parsed here: prices, counts and rates are kept as text exactly as given.
 */
package com.welvolor.android.bean;

public class BRSdkPay extends BRSdkRole {

    /**
     * orderNum, productId, productName, productPrice and exchangeRate have no default and stay
     * null until their setters run.
     */
    private String orderNum;
    private String productId;
    private String productName;
    private String productPrice;
    /**
     * The remaining product fields start with defaults, so a caller may leave them unset: a
     * Chinese placeholder description and currency name, an empty extInfo and a count of "1".
     */
    private String productDesc = "无";
    private String extInfo = "";
    private String productCount = "1";
    private String currencyName = "金币";
    private String exchangeRate;

    public String getCurrencyName() {
        return currencyName;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getProductCount() {
        return productCount;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductPrice() {
        return productPrice;
    }

    /**
     * Each override calls the parent setter, which stores the value and returns this; that object
     * is this same BRSdkPay, so the cast cannot fail. A chain such as new
     * BRSdkPay().setRoleId("7").setProductId("p1") compiles only because the return type here is
     * BRSdkPay rather than BRSdkRole.
     */
    @Override
    public BRSdkPay setBalance(String balance) {
        return (BRSdkPay) super.setBalance(balance);
    }

    @Override
    public BRSdkPay setCreateTime(String createTime) {
        return (BRSdkPay) super.setCreateTime(createTime);
    }

    /**
     * Setters declared here assign the field with no check, so a null or empty value is stored as
     * given and replaces any default above.
     */
    public BRSdkPay setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
        return this;
    }

    public BRSdkPay setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
        return this;
    }

    public BRSdkPay setExtInfo(String extInfo) {
        this.extInfo = extInfo;
        return this;
    }

    @Override
    public BRSdkPay setGender(Gender gender) {
        return (BRSdkPay) super.setGender(gender);
    }

    @Override
    public BRSdkPay setPartyId(String partyId) {
        return (BRSdkPay) super.setPartyId(partyId);
    }

    @Override
    public BRSdkPay setPartyName(String partyName) {
        return (BRSdkPay) super.setPartyName(partyName);
    }

    /**
     * The count is a string; a value such as "3" is kept verbatim, with no parsing or range check.
     */
    public BRSdkPay setProductCount(String productCount) {
        this.productCount = productCount;
        return this;
    }

    public BRSdkPay setProductDesc(String productDesc) {
        this.productDesc = productDesc;
        return this;
    }

    public BRSdkPay setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public BRSdkPay setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    /**
     * The price is likewise stored as text, so "6.00" and "6" stay distinct strings and no
     * rounding happens here.
     */
    public BRSdkPay setProductPrice(String productPrice) {
        this.productPrice = productPrice;
        return this;
    }

    @Override
    public BRSdkPay setProfession(String profession) {
        return (BRSdkPay) super.setProfession(profession);
    }

    @Override
    public BRSdkPay setReincarnation(String reincarnation) {
        return (BRSdkPay) super.setReincarnation(reincarnation);
    }

    @Override
    public BRSdkPay setRoleEvent(Event roleEvent) {
        return (BRSdkPay) super.setRoleEvent(roleEvent);
    }

    @Override
    public BRSdkPay setRoleId(String roleId) {
        return (BRSdkPay) super.setRoleId(roleId);
    }

    @Override
    public BRSdkPay setRoleLevel(String roleLevel) {
        return (BRSdkPay) super.setRoleLevel(roleLevel);
    }

    @Override
    public BRSdkPay setRoleName(String roleName) {
        return (BRSdkPay) super.setRoleName(roleName);
    }

    @Override
    public BRSdkPay setRolePower(String rolePower) {
        return (BRSdkPay) super.setRolePower(rolePower);
    }

    @Override
    public BRSdkPay setServerId(String serverId) {
        return (BRSdkPay) super.setServerId(serverId);
    }

    @Override
    public BRSdkPay setServerName(String serverName) {
        return (BRSdkPay) super.setServerName(serverName);
    }

    @Override
    public BRSdkPay setVipLevel(String vipLevel) {
        return (BRSdkPay) super.setVipLevel(vipLevel);
    }
}
