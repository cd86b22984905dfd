/*
 * Reports a store purchase to the payment_notify command and wraps the reply in a
 * PaymentCheckResult. The body combines the device description without the model, the request id,
 * the client id and a purchase object built from the TokenInfo. A reply succeeds with HTTP 200 and
 * a non-null result field. Every failure maps to a plain "error" exception.
 */
package app.network;

import android.util.Log;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.transport.util.WebRequestException;
import ru.ixrevia.transport.services.TokenInfo;

import net.HttpFetcher;
import app.response.PaymentCheckResult;
import app.request.HttpMethod;

public class PaymentNotifyRequest extends BaseRequest {
	private final String requestId;
	/**
	 * Public so callers can read which purchase this request covers; it is also handed to the
	 * parsed result.
	 */
	public final TokenInfo purchase;
	private final String pushToken;
	private final String clientId;

	public PaymentNotifyRequest(String reqId, String clientId, String pushToken, TokenInfo purchase) {
		super(HttpFetcher.getInstance().client, "payment_notify", HttpMethod.Post);
		this.requestId = reqId;
		this.purchase = purchase;
		this.pushToken = pushToken;
		this.clientId = clientId;
	}

	/**
	 * Maps the TokenInfo getters to the server's field names as they stand: refresh token to
	 * in_app_purchase, user id to order_id, token to purchase_token.
	 */
	private JSONObject purchaseToJson( final TokenInfo purchase ) throws JSONException {
		final JSONObject j = new JSONObject();
		j.put("in_app_purchase", purchase.getRefreshToken());
		j.put("order_id", purchase.getUserId());
		j.put("purchase_token", purchase.getToken());
		return j;
	}

	@Override
	protected Request buildRequest() {
		try {
			body.put("device", deviceToJson( pushToken, false ));
			body.put("requestId", requestId);
			body.put("clientid", clientId);
			body.put("purchase", purchaseToJson(purchase));
		} catch (JSONException e) {
			Log.e("ECGDongleNetRequest", "createRequest: ",e);
		}
		return super.buildRequest();
	}

	@Override
	protected boolean isSuccessful(String response, int httpResponseCode) {
		if( httpResponseCode != 200 )
			return false;
		try {
			final JSONObject jsonResponse = new JSONObject( response );
			// Any non-null result counts, whatever its value; e.g. {"result":false} passes while
			// {"result":null} or {} fails.
			return !jsonResponse.isNull("result");
		} catch (JSONException e) {
			Log.e("ECGDongleNetRequest", "isResponseOk: ", e );
		}
		return false;
	}

	/**
	 * The response body and status are ignored, so no server detail reaches the exception.
	 */
	@Override
	protected Exception parseError(String response, int httpResponseStatus) {
		return new WebRequestException("error");
	}

	@Override
	protected PaymentCheckResult parseResponse(String response, int httpResponseStatus) throws JSONException {
		final JSONObject jsonResponse = new JSONObject( response );
		// The result gets the request id and purchase together with the parsed reply.
		return new PaymentCheckResult(requestId, purchase, jsonResponse);
	}
}
