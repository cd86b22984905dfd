/*
 * Receives transport events as an action and a map, parses them into an EcgMessage, runs side
 * effects and then shows a notification. onEvent fixes the order: dispatchSideEffects runs before
 * createHandler, so a promo code is saved and a processing notification is cancelled even when no
 * notification is shown. createHandler returns null for a null message, for a message that
 * AppDependencies.instance reports as not visible, and for types with no case, such as
 * AutoCheckDone and Unknown.
 */
package ecg.dongle.message;

import android.content.Context;

import java.util.Map;
import java.util.Objects;

import app.ui3.AppDependencies;
import app.notification.AppNotification;
import app.notification.RecommendationNotification;
import app.notification.ResearchProcessingNotification;
import app.notification.ResearchRequestNotification;
import app.notification.ResearchStubNotification;
import app.screen.FieldConstraint;
import app.screen.LineSegments;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.transport.services.MapEventSink;

public class EcgMessageDispatcher implements MapEventSink {
    private final Context appContext;

    public EcgMessageDispatcher(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static AppNotification createHandler(EcgMessage message, Context appContext) {
        AppNotification handler = null;
        if (message == null) {
            return handler;
        }
        if (!AppDependencies.instance.isVisibleFor(message)) {
            return handler;
        }
        switch (message.getType()) {
            case ResearchAnalyzed:
                return new ResearchRequestNotification(appContext, (ResearchAnalyzedMessage) message);
            case ResearchRejected:
                return new LineSegments(appContext, (ResearchRejectedMessage) message);
            case Processing:
                return new ResearchProcessingNotification(appContext, (ProcessingMessage) message);
            case SubscribeTrialExpire:
                return new FieldConstraint(appContext, (SubscribeTrialExpireMessage) message);
            case Message:
                return new RecommendationNotification(appContext, (NotificationMessage) message);
            case Error:
                Objects.requireNonNull(message);
                return new ResearchStubNotification(appContext, null);
            default:
                return handler;
        }
    }

    public static void dispatchSideEffects(EcgMessage message, Context appContext) {
        if (message == null) {
            return;
        }
        // A promo code from a PromoCodeHolder, such as a processing or research result, is saved
        // only when it is non-empty, so "" is skipped.
        if (message instanceof PromoCodeHolder) {
            String promoCode = ((PromoCodeHolder) message).getPromoCode();
            if (promoCode != null && promoCode.length() > 0) {
                PatientProfile.savePromoCode(appContext, promoCode);
            }
        }
        switch (message.getType()) {
            // A finished or rejected research cancels the processing notification that has the
            // same request id.
            case ResearchAnalyzed:
            case ResearchRejected:
                ResearchProcessingNotification.cancelNotification(appContext, message.getRequestId());
                return;
            default:
                return;
        }
    }

    @Override
    public void onEvent(String action, Map map) {
        // parse never returns null, so the null checks further on matter only for direct callers.
        EcgMessage message = EcgMessage.parse(action, map);
        dispatchSideEffects(message, this.appContext);
        AppNotification handler = createHandler(message, this.appContext);
        if (handler != null) {
            handler.show();
        }
    }
}
