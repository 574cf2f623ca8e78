/*
 * Plain holder of top-up values, all kept as strings with no parsing or checks. Its fields match
 * the values RabbitTopupRequest sends and reads back. Every field has a setter, and only amount,
 * totalAmount, sessionId and productAmount can be read back.
 */
package th.co.zaltefen.mpay.protocol.model;

public class TopupDetail {

    /**
     * Each field stays null until its setter is called; no constructor or defaults fill them.
     */
    private String rabbitId;
    private String mobileNo;
    private String customerId;
    private String tranId;
    private String iccId;
    private String productAmount;
    private String totalAmount;
    private String amount;
    private String sessionId;
    private String incCustomerFee;

    /**
     * Returned exactly as set, so formatting or arithmetic on amounts is left to the caller.
     */
    public String getAmount() {
        return amount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getProductAmount() {
        return productAmount;
    }

    public void setIccId(String iccId) {
        this.iccId = iccId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setIncCustomerFee(String incCustomerFee) {
        this.incCustomerFee = incCustomerFee;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setRabbitId(String rabbitId) {
        this.rabbitId = rabbitId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setProductAmount(String productAmount) {
        this.productAmount = productAmount;
    }
}
