/*
 * Holds the payment and request data tied to one research as an ORMLite row linked back to that
 * Research. The JSON constructor fills it from a reply object, stamps the current time and picks
 * the starting status from the amount, while the setters and copyFrom change it afterwards.
 * PaymentStatus is stored through its own persister by numeric id, and getPaymentUri prefers a
 * stored payment URL over one built from the request id.
 */
package ru.ixrevia.common.model;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.StorageEntity;
import db.CurrencyDataType;
import db.EnumIdDataType;
import ru.ixrevia.common.db2.DbEntity;

@DatabaseTable
public class CardioCloudResearch extends DbEntity implements Serializable, StorageEntity {
    /**
     * transient keeps the linked research out of Java serialization of this object, while ORMLite
     * still keeps it as a foreign column.
     */
    @DatabaseField(columnName = "research", foreign = true)
    private transient Research research;
    @DatabaseField(columnName = "request_id")
    private String requestId;
    /**
     * New objects start as NotPayed, and the JSON constructor switches to DoNotNeedToPay when the
     * amount is 0.
     */
    @DatabaseField(columnName = "status", persisterClass = PaymentStatus.StatusPersister.class)
    private PaymentStatus status = PaymentStatus.NotPayed;
    @DatabaseField(persisterClass = CurrencyDataType.class)
    private Currency currency;
    @DatabaseField
    private String currencyStr;
    @DatabaseField
    private String iap_sku;
    @DatabaseField
    private double amount;
    @DatabaseField
    private String clientId;
    @DatabaseField
    private boolean invalidPromocode;
    @DatabaseField(persisterClass = Country.CountryPersister.class)
    private Country processingCenter;
    @Deprecated
    private int dbId;
    private int researchId;
    @DatabaseField
    private long timestamp;
    @DatabaseField
    private String paymentUrl;
    @DatabaseField
    private String analyzeUrl;
    @DatabaseField
    private String doctorId;
    private static final String PAYMENT_URL_BASE = "http://pay-service.example/payment/id=";

    public enum PaymentStatus implements HasId {
        NotPayed(1),
        PayedGplay(2),
        CloudConfirmedPayedGPlay(3),
        RedirectedToSite(4),
        Completed(5),
        Denied(6),
        DoNotNeedToPay(7),
        DoNotNeedToPayOMC(8);

        private final int code;

        PaymentStatus(int code) {
            this.code = code;
        }

        @Override
        public int getId() {
            return code;
        }

        public static class StatusPersister extends EnumIdDataType {

            private static final StatusPersister INSTANCE = new StatusPersister();

            public StatusPersister() {
                super(SqlType.BYTE, PaymentStatus.class);
            }

            /**
             * ORMLite looks up a static getSingleton on persister classes, so this returns the one
             * shared instance, which stores codes as a BYTE column.
             */
            public static StatusPersister getSingleton() {
                return INSTANCE;
            }

        }

    }

    /**
     * публичный, чтоб ормлайтом можно было в базу пихать
     */
    public CardioCloudResearch() {
    }

    public void setStatus(PaymentStatus status) {
        this.status = status;
    }

    /**
     * Because status defaults to NotPayed, it is null only when it was set to null or loaded as
     * null.
     */
    @Override
    public boolean needsRefresh() {
        return status == null;
    }

    /**
     * Copies only id, dbId and status, and leaves every other field as it is; a null source does
     * nothing.
     */
    public void copyFrom(CardioCloudResearch another) {
        if (another != null) {
            this.id = another.id;
            this.dbId = another.dbId;
            this.status = another.status;
        }
    }

    public double getAmount() {
        return amount;
    }

    public String getAnalyzeUrl() {
        return analyzeUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCurrencyStr() {
        return currencyStr;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getIapSku() {
        return iap_sku;
    }

    /**
     * A stored paymentUrl wins, and otherwise requestId is appended to the base constant.
     */
    public Uri getPaymentUri() {
        return Uri.parse(paymentUrl != null ? paymentUrl : PAYMENT_URL_BASE + requestId);
    }

    /**
     * Может вернуть <code>null</code>.
     */
    public String getPaymentUrl() {
        return paymentUrl;
    }

    public Country getProcessingCenter() {
        return processingCenter;
    }

    public String getRequestId() {
        return requestId;
    }

    public PaymentStatus getStatus() {
        return status;
    }

    public boolean isInvalidPromocode() {
        return invalidPromocode;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Keeps currency in step with its code, and a null code clears both.
     */
    public void setCurrencyStr(String currencyStr) {
        this.currencyStr = currencyStr;
        this.currency = currencyStr == null ? null : Currency.getInstance(currencyStr);
    }

    public void setRecordId(int recordId) {
        this.id = recordId;
    }

    public void setIapSku(String iapSku) {
        this.iap_sku = iapSku;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setResearch(Research research) {
        this.research = research;
    }

    public void setResearchId(int researchId) {
        this.researchId = researchId;
    }

    /**
     * requestId, clientid and cost with its currency and amount are required, and a missing one
     * makes the getters throw JSONException. The optional keys are read only when present, so
     * absent ones leave their fields at the defaults.
     */
    public CardioCloudResearch(JSONObject json) throws JSONException {
        timestamp = System.currentTimeMillis();
        requestId = json.getString("requestId");

        JSONObject cost = json.getJSONObject("cost");
        currencyStr = cost.getString("currency");
        // isNull is true for both a JSON null and a missing key, and either gives a null SKU.
        if (cost.isNull("in_app_purchase")) {
            iap_sku = null;
        } else {
            iap_sku = cost.getString("in_app_purchase");
        }
        amount = cost.getDouble("amount");
        clientId = json.getString("clientid");
        currency = Currency.getInstance(currencyStr);
        // For example, amount 0.0 sets DoNotNeedToPay, while any other amount keeps NotPayed.
        if (amount == 0) {
            status = PaymentStatus.DoNotNeedToPay;
        }
        if (json.has("processing_center")) {
            processingCenter = Country.fromCode(json.getString("processing_center"));
        }
        if (json.has("doctorid")) {
            String doc = json.getString("doctorid");
            // An empty doctorid is turned into null, the same as an absent key.
            doctorId = doc.length() == 0 ? null : doc;
        }
        if (json.has("invalidPromocode")) {
            invalidPromocode = json.getBoolean("invalidPromocode");
        }
        if (json.has("paymentUrl")) {
            paymentUrl = json.getString("paymentUrl");
        }
        if (json.has("analyzeUrl")) {
            analyzeUrl = json.getString("analyzeUrl");
        }
    }
}
