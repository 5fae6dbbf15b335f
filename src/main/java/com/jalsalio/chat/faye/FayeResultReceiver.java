package com.jalsalio.chat.faye;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.jalsalio.sdk.domain.PushEvent;
import com.jalsalio.sdk.internal.Utils;

import java.util.ArrayList;

/**
 * This class defines the callbacks that can be executed when a
 * {@link FayeResultReceiver#send(int, Bundle)} is called.
 * 
 */
public abstract class FayeResultReceiver extends ResultReceiver {

	private static final String TAG = "FayeService";

	/**
	 * The identifier for a SUCCESS result receiver
	 */
	public static final int SUCCESSFULL = 200;

	/**
	 * The identifier for a FAILED result receiver
	 */
	public static final int NOT_SUCCESSFULL = 400;

	public static final String JSON_RESPONSE = "com.jalsalio.service.faye.JSON_RESPONSE";

	public FayeResultReceiver() {
		// Posting to the main looper means onReceiveResult and onNewEvents run on the UI thread.
		super(new Handler(Looper.getMainLooper()));
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {

		// Only SUCCESSFULL results are parsed. Any other code, including NOT_SUCCESSFULL, is
		// dropped without a callback.
		switch (resultCode) {

		case SUCCESSFULL:

			// A SUCCESSFULL send must carry a Bundle. A null resultData throws here.
			String jsonResponse = resultData.getString(JSON_RESPONSE);

			ArrayList<PushEvent> events = parseEventData(jsonResponse);
			PushEvent[] pushEvents = new PushEvent[events.size()];
			events.toArray(pushEvents);
			this.onNewEvents(pushEvents);
			break;
		default:
			break;
		}

	}

	/**
	 * 
	 * This method may be used to react to the response from
	 * {@link FayeResultReceiver#send(int, Bundle)}.
	 * 
	 * @param events
	 *            The push events parsed from the response data.
	 */
	public abstract void onNewEvents(PushEvent[] events);

	/**
	 * 
	 * This method will parse a JSON string containing PushEvents.
	 * 
	 * @param jsonEventData
	 *            A JSON string holding one or more PushEvent objects.
	 * 
	 * @return An ArrayList filled with all the found PushEvents. The list may be
	 *         empty.
	 * 
	 * @throws com.google.gson.JsonParseException
	 *             If the parsing could not read the data completely.
	 */
	private ArrayList<PushEvent> parseEventData(String jsonEventData) {
		// Null or empty input gives an empty list, so onNewEvents receives a zero-length array.
		ArrayList<PushEvent> result = new ArrayList<PushEvent>();

		if (!Utils.isEmpty(jsonEventData)) {

			// Malformed JSON throws from here. The per-event catches below do not cover this call.
			JsonArray jsonElements = getRootArray(jsonEventData);
			Gson gson = new Gson();

			for (JsonElement jsonElement : jsonElements) {

				if (jsonElement.isJsonObject()) {

					JsonObject jsonObject = jsonElement.getAsJsonObject();

					// Expected shape: {"channel": "...", "data": {"data": {"event": "...", ...}}}.
					// The inner "data" object is the event payload.
					if (jsonObject.has("channel") && jsonObject.has("data")) {

						JsonObject fayeData = getJsonObject(jsonObject, "data");
						// A missing level gives an empty object, so eventType becomes "".
						// notAnyEmpty then skips the event.
						JsonObject podioData = getJsonObject(fayeData, "data");

						String topic = getString(jsonObject, "channel");
						String eventType = getString(podioData, "event");

						if (Utils.notAnyEmpty(topic, eventType)) {
							try {
								/*
								 * Try to get the event data. If anything goes wrong,
								 * just continue and parse the next one.
								 */
								PushEvent.Type eventTypeEnum = getEventType(eventType);
								Class<? extends PushEvent> dataClass = eventTypeEnum.getClassObject();
								// Gson maps the whole inner payload onto the class bound to the
								// event type.
								result.add(gson.fromJson(podioData, dataClass));

							} catch (NullPointerException e) {
								// Just ignore this event - Try the next
								// one
							} catch (IllegalArgumentException e) {
								// Just ignore this event - Try the next
								// one
							} catch (JsonSyntaxException e) {
								// Just ignore this event - Try the next
								// one
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Gets a {@link com.jalsalio.sdk.domain.PushEvent.Type} by type string.
	 * 
	 * @param type
	 *            The string containing the type name.
	 * 
	 * @return The matching PushEvent type ({@link com.jalsalio.sdk.domain.PushEvent.Type}),
	 *         or unknown if there is none.
	 */
	private PushEvent.Type getEventType(String type) {
		PushEvent.Type result = null;

		try {
			// valueOf matches constant names exactly and is case-sensitive.
			result = PushEvent.Type.valueOf(type);
		} catch (IllegalArgumentException e) {
			result = PushEvent.Type.unknown;
		} catch (NullPointerException e) {
			result = PushEvent.Type.unknown;
		}

		return result;
	}

	/**
	 * This method will parse a JSON-String into a JsonArray. If the parsed root
	 * element is not a JsonArray already, it is wrapped in one; a JSON null gives
	 * an empty JsonArray.
	 */
	private JsonArray getRootArray(String jsonString) {
		JsonArray result = null;
		JsonParser jsonParser = new JsonParser();
		// Throws JsonSyntaxException on malformed input.
		JsonElement root = jsonParser.parse(jsonString);

		// "[{..},{..}]" is kept as is, "{..}" becomes a one-element array, and "null" becomes an
		// empty array.
		if (root.isJsonArray()) {
			result = root.getAsJsonArray();
		} else if (!root.isJsonNull()) {
			result = new JsonArray();
			result.add(root);
		} else {
			result = new JsonArray();
		}

		return result;
	}

	/**
	 * A safe way to get a child JsonObject
	 * 
	 * @param parent
	 *            The JsonObject with a possible child object.
	 * @param id
	 *            The id of the JsonObject being asked for.
	 * 
	 * @return {@link JsonObject}
	 */
	private JsonObject getJsonObject(JsonObject parent, String id) {
		// Returns an empty object instead of null, or of a child that is no object, so chained
		// lookups such as data.data need no null checks.
		JsonObject result = new JsonObject();

		if (parent != null && parent.has(id) && parent.get(id).isJsonObject()) {
			result = parent.getAsJsonObject(id);
		}

		return result;
	}

	/**
	 * A safe way to get a String value from a field that you expect to be a String
	 * 
	 * @param parent
	 *            The Object holding the child element.
	 * @param id
	 *            The id of the String being asked for.
	 * 
	 * @return String
	 */
	private String getString(JsonObject parent, String id) {
		// A missing key, or a value that is no string or number, gives "", which callers treat as
		// absent.
		String result = "";

		if (parent != null && parent.has(id) && parent.get(id).isJsonPrimitive()) {
			result = parent.get(id).getAsString();
		}

		return result;
	}
}
