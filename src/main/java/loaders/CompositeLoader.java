/*
 * Delegates JSON decoding to the first of several codecs that accepts the object. When more than
 * one matches, constructor order decides which one wins.
 */
package loaders;

import app.ecg.JsonCodec;
import app.ecg.RecordingSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aggregator for a number of loaders, so we don't need to care which we load
 */
public class CompositeLoader implements JsonCodec {
  private final JsonCodec[] loaders;

  public CompositeLoader(JsonCodec... loaders) {
    this.loaders = loaders;
  }

  @Override
  public RecordingSession fromJson(JSONObject json) throws JSONException {
    for (JsonCodec loader : loaders) {
      if (loader.isValid(json)) {
        return loader.fromJson(json);
      }
    }
    // Thrown as an unchecked exception carrying the whole JSON text; callers can avoid it by
    // checking isValid first.
    throw new RuntimeException("don't have loader for "+json.toString());
  }

  @Override
  public boolean isValid(JSONObject json) {
    for (JsonCodec loader : loaders) {
      if(loader.isValid(json)) return true;
    }
    return false;
  }
}
