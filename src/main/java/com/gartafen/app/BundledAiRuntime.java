/*
 * Runs an on-device language-and-vision model for meal-photo analysis and a food chat assistant,
 * and reports status and results as JSON events through a caller-supplied sink. The constructor
 * checks the packaged model assets and, on devices with enough memory, queues a background
 * preparation step that copies and hash-checks model files into private storage. Each public
 * request goes through submit, which allows one request at a time on a single worker thread, arms
 * a timeout, and emits one result event. The native engine handle is created lazily by
 * requireEngine, reused across requests, and destroyed on cancellation, idle release or close,
 * always on the worker thread.
 */
package com.gartafen.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class BundledAiRuntime implements AutoCloseable {
	/**
	 * Receives every outgoing event as an event name plus a JSON string; it is called from the
	 * worker thread and from the constructor's caller thread.
	 */
	public interface EventSink {
		void onEvent(String name, String json);
	}

	/**
	 * A unit of work run on the worker thread that returns the result text or throws; the thrown
	 * message becomes the user-facing error.
	 */
	private interface Operation {
		String run() throws Exception;
	}

	private static final String VERSION = "LFM2.5-VL-450M-Q8_0@1abed04b";
	private static final String MODEL_SHA =
		"263aca93039e22140d55e046831c700c796affa8143d7638581c488a30c712bc";
	private static final String VISION_SHA =
		"51b458cfdbc736982145a35f798ce37611af0aab639e58b33473ba0c7815fd99";
	/**
	 * Exact byte lengths of the two packaged model files; they decide whether the assets count as
	 * included and bound the copy loop in ensurePrivateFile.
	 */
	private static final long MODEL_BYTES = 379_219_104L;
	private static final long VISION_BYTES = 189_126_080L;
	private static final long TOTAL_BYTES = MODEL_BYTES + VISION_BYTES;
	/**
	 * Free-memory thresholds checked in requireEngine before loading: the cold values apply when
	 * no engine exists yet, and the deferred value when an engine exists but a photo request still
	 * needs vision loaded.
	 */
	private static final long COLD_CHAT_MEMORY = 850_000_000L;
	private static final long COLD_PHOTO_MEMORY = 1_200_000_000L;
	private static final long DEFERRED_VISION_MEMORY = 650_000_000L;
	private static final String MODEL_ASSET = "ai/LFM2.5-VL-450M-Q8_0.gguf";
	private static final String VISION_ASSET = "ai/mmproj-LFM2.5-VL-450m-F16.gguf";
	private static final String CHAT_SYSTEM =
		"You are NutriDía, a helpful food assistant. Answer in natural Spanish, " +
		"in one or two short sentences. Give what the user asked for directly, " +
		"without unnecessary questions. When asked to suggest a food, " +
		"name one suitable food. If they ask for another, name a different food " +
		"from your previous reply. Remember all exclusions. Do not give preparation " +
		"or cooking instructions unless the user asks for them. Keep below 30 words. " +
		"Do not invent personal facts or nutritional figures. General food education " +
		"only. Never diagnose, prescribe clinical diets, change medication or suggest " +
		"extreme restriction. For clinical needs suggest a qualified health professional.";
	private static final String VISION_PROMPT =
		"Look at this image and identify ONLY the food that is actually visible. Return Spanish names. " +
		"The name field is the main dish or food family. The components field lists clearly visible foods " +
		"as short strings, not the hidden ingredients of a recipe. When a component is not visually " +
		"distinguishable, leave it out. Use at most four short components, without repetitions. Never guess " +
		"weights, calories, nutrients, preparation methods, or hidden ingredients. If there is no food or " +
		"the image is empty, set isFood=false, name=No identificado, confidence=baja, components=[].";
	/**
	 * Static, so every runtime instance in the process serialises file preparation on the same
	 * lock and two instances never copy into the same destination at once.
	 */
	private static final Object PREPARE_LOCK = new Object();

	private final Context context;
	private final EventSink sink;
	private final ExecutorService worker = Executors.newSingleThreadExecutor(
		runnable -> new Thread(runnable, "gartafen-bundled-ai"));
	private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
	/**
	 * True while a request is queued or running; submit sets it with a compare-and-set so a second
	 * request is rejected rather than queued.
	 */
	private final AtomicBoolean busy = new AtomicBoolean();
	/**
	 * Set by cancelInference and the timeout, cleared at the start of each submit; checkCancelled
	 * turns it into a cancellation error.
	 */
	private final AtomicBoolean requestCancelled = new AtomicBoolean();
	private final File visionFile;
	private final File languageFile;
	private final long deviceMemory;
	private final boolean lowRamDevice;
	private final boolean included;
	/**
	 * True when the language model cannot be read in place from the package and must be copied to
	 * languageFile before loading.
	 */
	private final boolean copyLanguage;
	private volatile boolean closed;
	private volatile boolean prepared;
	private volatile boolean preparing;
	private volatile boolean visionReady;
	private volatile String lastError;
	private volatile String loadMode;
	/**
	 * Native engine handle; zero means no engine is loaded, and requireEngine treats any non-zero
	 * value as reusable.
	 */
	private volatile long handle;

	public BundledAiRuntime(Context appContext, EventSink eventSink) {
		context = appContext.getApplicationContext();
		sink = eventSink;
		visionFile = new File(context.getFilesDir(), "bundled-ai/lfm-vision-1abed04b.gguf");
		languageFile = new File(context.getFilesDir(), "bundled-ai/lfm-language-1abed04b.gguf");
		ActivityManager.MemoryInfo memory = memoryInfo();
		deviceMemory = memory.totalMem;
		ActivityManager activityManager =
			(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		lowRamDevice = activityManager != null && activityManager.isLowRamDevice();

		// First tries to open the assets as file descriptors, which yields exact lengths and the
		// start offset inside the package; if the three assets open only as streams, they still
		// count as included but the language model must be copied.
		boolean assetsIncluded = false;
		boolean requiresLanguageCopy = false;
		try (AssetFileDescriptor language = context.getAssets().openFd(MODEL_ASSET);
			AssetFileDescriptor vision = context.getAssets().openFd(VISION_ASSET);
			InputStream manifest = context.getAssets().open("ai/bundled-model.json")) {
			assetsIncluded = language.getLength() == MODEL_BYTES
				&& vision.getLength() == VISION_BYTES;
			// A start offset that is not a multiple of 32 makes the language model count as
			// needing a copy even though it was opened in place.
			requiresLanguageCopy = language.getStartOffset() % 32L != 0L;
		} catch (IOException ignored) {
			try (InputStream language = context.getAssets().open(MODEL_ASSET);
				InputStream vision = context.getAssets().open(VISION_ASSET);
				InputStream manifest = context.getAssets().open("ai/bundled-model.json")) {
				assetsIncluded = true;
				requiresLanguageCopy = true;
			} catch (IOException ignoredAgain) {
				assetsIncluded = false;
			}
		}
		included = assetsIncluded;
		copyLanguage = requiresLanguageCopy;
		// Preparation starts early only on supported devices; failures are kept in lastError and
		// reported, and the next request retries through requireEngine.
		if (included && supportsModelMemory(deviceMemory, lowRamDevice)) {
			worker.execute(() -> {
				try {
					prepareVision();
				} catch (Exception error) {
					lastError = friendly(error);
					emitProgress();
				}
			});
		}
	}

	/**
	 * The device must not report itself as low-RAM and must have at least 3,200,000,000 bytes of
	 * total memory.
	 */
	public static boolean supportsModelMemory(long totalMemory, boolean lowRamDevice) {
		return !lowRamDevice && totalMemory >= 3_200_000_000L;
	}

	private ActivityManager.MemoryInfo memoryInfo() {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		ActivityManager manager =
			(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) manager.getMemoryInfo(memory);
		return memory;
	}

	/**
	 * Builds a fresh status snapshot each call, with current available memory; the message field
	 * prefers the last error, then missing assets, then an unsupported device, then the preparing
	 * notice, and otherwise the ready text.
	 */
	public String modelStatus() {
		try {
			ActivityManager.MemoryInfo memory = memoryInfo();
			return new JSONObject()
				.put("included", true)
				.put("installed", included)
				.put("supported", supportsModelMemory(deviceMemory, lowRamDevice))
				.put("deviceMemoryBytes", deviceMemory)
				.put("availableMemoryBytes", memory.availMem)
				.put("lowMemory", memory.lowMemory)
				.put("memoryThresholdBytes", memory.threshold)
				.put("lowRamDevice", lowRamDevice)
				.put("recommendedRamGB", 6)
				.put("minimumRamGB", 4)
				.put("downloading", false)
				.put("preparing", preparing)
				.put("coldChatMemoryBytes", COLD_CHAT_MEMORY)
				.put("coldPhotoMemoryBytes", COLD_PHOTO_MEMORY)
				.put("visionLoaded", visionReady)
				.put("verifying", preparing)
				.put("ready", prepared)
				.put("busy", busy.get())
				.put("downloaded", included ? TOTAL_BYTES : 0L)
				.put("total", TOTAL_BYTES)
				.put("version", VERSION)
				.put("license", "LFM Open License 1.0")
				.put("downloadDisclosureRequired", false)
				.put("message", lastError != null
					? lastError
					: !included
						? "La instalación no contiene los archivos de IA. Instala la APK completa."
						: !supportsModelMemory(deviceMemory, lowRamDevice)
							? "La IA local necesita un Android de 64 bits compatible, con 4 GB de RAM o más."
							: preparing
								? "Preparando la IA incluida. No se descarga ningún archivo."
								: "IA incluida en la instalación. Las consultas se procesan en el teléfono.")
				.put("loadMode", loadMode == null ? JSONObject.NULL : loadMode)
				.toString();
		} catch (Exception error) {
			// Fallback used when building the status throws, so callers still receive parseable
			// JSON.
			return "{\"included\":true,\"installed\":false,\"supported\":false}";
		}
	}

	/**
	 * Extends the status snapshot with done and error fields; failures here, including exceptions
	 * from the sink, are swallowed so progress reporting never interrupts preparation.
	 */
	private void emitProgress() {
		try {
			JSONObject status = new JSONObject(modelStatus())
				.put("done", prepared)
				.put("error", lastError == null ? JSONObject.NULL : lastError);
			sink.onEvent("gartafen-model-progress", status.toString());
		} catch (Exception ignored) {}
	}

	/**
	 * Called both by the constructor's background task and by requireEngine; whichever comes
	 * second waits on the lock and then returns at once if the first succeeded.
	 */
	private void prepareVision() throws Exception {
		synchronized (PREPARE_LOCK) {
			if (prepared) return;
			if (!included) throw new IOException(
				"La instalación no contiene la IA. Instala la APK completa.");
			preparing = true;
			lastError = null;
			emitProgress();
			try {
				// The vision file is always copied because its path is passed to the native
				// loader; the language file only when it cannot be read in place.
				if (copyLanguage) {
					ensurePrivateFile(
						MODEL_ASSET,
						languageFile,
						MODEL_BYTES,
						MODEL_SHA,
						"language");
				}
				ensurePrivateFile(
					VISION_ASSET,
					visionFile,
					VISION_BYTES,
					VISION_SHA,
					"vision");
				// Set only after both files are verified, so a failure leaves prepared false and a
				// later call retries the whole step.
				prepared = true;
			} finally {
				preparing = false;
				emitProgress();
			}
		}
	}

	/**
	 * Makes destination an exact, hash-verified copy of the asset. A file whose length matches and
	 * whose size, modification time and hash are all recorded in preferences is trusted without
	 * rehashing; otherwise the asset is streamed to a temporary file while being hashed, checked,
	 * then renamed into place and recorded.
	 */
	private void ensurePrivateFile(
		String asset,
		File destination,
		long expectedBytes,
		String expectedSha,
		String statePrefix
	) throws Exception {
		SharedPreferences state = context.getSharedPreferences("gartafen_bundled_ai", Context.MODE_PRIVATE);
		// The stored modification time must match too, so a file replaced behind the app's back
		// with the same length still triggers a fresh copy.
		if (destination.isFile() && destination.length() == expectedBytes
			&& expectedSha.equals(state.getString(statePrefix + "Sha", ""))
			&& state.getLong(statePrefix + "Size", -1L) == destination.length()
			&& state.getLong(statePrefix + "Modified", -1L) == destination.lastModified()) return;
		if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs()) {
			throw new IOException("No se pudo preparar la carpeta de IA.");
		}
		// Requires the file size plus 128 MiB of headroom; for the vision file that is 189,126,080
		// + 134,217,728 = 323,343,808 free bytes.
		if (destination.getParentFile().getUsableSpace() < expectedBytes + 128L * 1024L * 1024L) {
			throw new IOException(
				"Falta espacio para preparar la IA incluida. Libera espacio y vuelve a abrir la app.");
		}
		// Writing to a separate file means a crash or abort never leaves a half-written file under
		// the final name.
		File partial = new File(destination.getParentFile(), destination.getName() + ".part");
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			long copied = 0L;
			try (InputStream input = context.getAssets().open(asset); FileOutputStream output = new FileOutputStream(partial)) {
				byte[] buffer = new byte[1024 * 1024];
				int count;
				while ((count = input.read(buffer)) != -1) {
					// Checked once per 1 MiB chunk, so closing the runtime stops a long copy
					// within one buffer.
					if (closed) throw new IOException("La app se está cerrando.");
					output.write(buffer, 0, count);
					sha.update(buffer, 0, count);
					copied += count;
					// Stops early if the asset is longer than expected instead of copying it in
					// full.
					if (copied > expectedBytes) throw new IOException("Archivo de IA inválido.");
				}
				// Flushes the data to storage before the rename so the recorded state never
				// describes unflushed bytes.
				output.getFD().sync();
			}
			// Both the byte count and the SHA-256 must match; the hex form is lower-case to
			// compare with the constants.
			if (copied != expectedBytes || !hex(sha.digest()).equals(expectedSha)) {
				throw new IOException("El archivo de IA está incompleto. Reinstala la APK completa.");
			}
			if (!partial.renameTo(destination)) throw new IOException("No se pudo guardar la preparación de IA.");
			state.edit()
				.putLong(statePrefix + "Size", destination.length())
				.putLong(statePrefix + "Modified", destination.lastModified())
				.putString(statePrefix + "Sha", expectedSha)
				.apply();
		} finally {
			// Runs on success too, but after a successful rename the temporary file no longer
			// exists, so only leftovers from failures are deleted.
			if (partial.isFile()) partial.delete();
		}
	}

	/**
	 * Returns a loaded engine handle, loading one if needed, after checking closure, device
	 * support, file preparation and free memory in that order.
	 */
	private long requireEngine(boolean photo) throws Exception {
		if (closed) throw new IOException("La app se está cerrando.");
		if (!supportsModelMemory(deviceMemory, lowRamDevice)) {
			throw new IOException(
				"La IA local necesita un móvil compatible con 4 GB de RAM o más.");
		}
		prepareVision();
		ActivityManager.MemoryInfo memory = memoryInfo();
		// Example: no engine and a photo needs 1.2 GB; an engine without vision and a photo needs
		// 0.65 GB; any other case needs 128 MB.
		long requiredMemory = handle == 0L
			? (photo ? COLD_PHOTO_MEMORY : COLD_CHAT_MEMORY)
			: photo && !visionReady ? DEFERRED_VISION_MEMORY : 128_000_000L;
		if (memory.lowMemory || memory.availMem < requiredMemory) {
			throw new IOException(String.format(
				Locale.forLanguageTag("es-ES"),
				"Falta memoria libre para la IA: necesita %.2f GB y hay %.2f GB disponibles. " +
				"Cierra otras apps y vuelve a probar.",
				requiredMemory / 1_000_000_000d,
				memory.availMem / 1_000_000_000d));
		}
		// The memory check runs even when an engine already exists, so a reused engine is still
		// refused while the system reports low memory.
		if (handle != 0L) return handle;
		JSONObject options = new JSONObject()
			.put("modelAsset", MODEL_ASSET)
			.put("mmprojPath", visionFile.getAbsolutePath())
			.put("nCtx", 2048)
			.put("threads", 4)
			.put("imageMaxTokens", 256)
			.put("deferVision", true)
			.put("disableThinking", true);
		// When copied, the native side gets a file path instead of an asset name; the asset
		// manager is passed either way.
		if (copyLanguage) {
			options.remove("modelAsset");
			options.put("modelPath", languageFile.getAbsolutePath());
		}
		// The native call answers with JSON holding ok, handle, loadMode and visionLoaded, or an
		// error text that becomes the exception message.
		JSONObject loaded = new JSONObject(BundledLlamaNative.nativeCreate(
			context.getAssets(),
			options.toString()));
		if (!loaded.optBoolean("ok")) {
			throw new IOException(loaded.optString("error", "No se pudo iniciar la IA."));
		}
		handle = loaded.getLong("handle");
		loadMode = loaded.optString("loadMode");
		visionReady = loaded.optBoolean("visionLoaded", false);
		return handle;
	}

	/**
	 * Runs operation on the worker and always ends with exactly one result event for requestId,
	 * either text or error, unless the runtime is closed by then.
	 */
	private void submit(String eventName, String requestId, Operation operation) {
		if (closed) {
			emitResult(eventName, requestId, null, "La app se está cerrando.");
			return;
		}
		// A request arriving while another is in flight gets an immediate busy error event instead
		// of waiting.
		if (!busy.compareAndSet(false, true)) {
			emitResult(eventName, requestId, null, "Nutri está atendiendo otra consulta. Espera a que termine.");
			return;
		}
		requestCancelled.set(false);
		try {
			worker.execute(() -> {
				String result = null;
				String error = null;
				ScheduledFuture<?> timeout = null;
				try {
					// After 170 seconds the timer calls cancelInference, which sets the flag and
					// asks the native engine to stop.
					timeout = timers.schedule(this::cancelInference, 170L, TimeUnit.SECONDS);
					result = operation.run();
					// Discards a result that finished after a cancellation or close was requested,
					// reporting cancellation instead.
					checkCancelled();
					lastError = null;
				} catch (Exception | LinkageError failure) {
					error = friendly(failure);
					lastError = error;
					result = null;
				} finally {
					if (timeout != null) timeout.cancel(false);
					// After a cancellation the engine is destroyed, so the next request loads a
					// fresh one.
					if (requestCancelled.get()) destroyEngine();
					// Cleared before the result is emitted, so a sink that reacts by submitting a
					// new request is not rejected as busy.
					busy.set(false);
				}
				emitResult(eventName, requestId, result, error);
			});
		} catch (RejectedExecutionException closeError) {
			busy.set(false);
			emitResult(eventName, requestId, null, "La app se está cerrando.");
		}
	}

	/**
	 * Emits a meal JSON with name, confidence, zero portion, and up to four ingredients with zero
	 * grams, or the empty no-food result.
	 */
	public void analyzeMealImage(String imageDataUrl, String requestId) {
		submit("gartafen-local-meal-result", requestId, () -> {
			byte[] jpeg;
			try {
				jpeg = prepareImage(imageDataUrl);
			} catch (FoodNotVisibleException notVisible) {
				return emptyMeal();
			}
			JSONObject request = sampler(false)
				.put("messages", new JSONArray().put(new JSONObject()
					.put("role", "user")
					.put("content", VISION_PROMPT)))
				.put("jsonSchema", new JSONObject(
					"{\"type\":\"object\",\"properties\":{\"isFood\":{\"type\":\"boolean\"}," +
					"\"name\":{\"type\":\"string\"},\"confidence\":{\"type\":\"string\"," +
					"\"enum\":[\"alta\",\"media\",\"baja\"]},\"components\":{\"type\":\"array\"," +
					"\"items\":{\"type\":\"string\"},\"maxItems\":4}},\"required\":[\"isFood\"," +
					"\"name\",\"confidence\",\"components\"],\"additionalProperties\":false}"));
			JSONObject completion = complete(request, jpeg);
			JSONObject parsed = parseVisualResponse(
				completion.getString("text"),
				completion.optString("finishReason"));
			if (!parsed.optBoolean("isFood")) return emptyMeal();
			JSONArray components = parsed.optJSONArray("components");
			JSONArray ingredients = new JSONArray();
			HashSet<String> seen = new HashSet<>();
			// Takes at most four components, trims them, and drops case-insensitive duplicates, so
			// "Arroz" and "arroz " yield one ingredient.
			if (components != null) for (int i = 0; i < Math.min(4, components.length()); i++) {
				String name = shortText(components.optString(i), 80).trim();
				if (!name.isEmpty() && seen.add(name.toLowerCase(Locale.ROOT))) {
					ingredients.put(new JSONObject()
						.put("name", name)
						.put("grams", 0)
						.put("confidence", parsed.optString("confidence", "media")));
				}
			}
			return new JSONObject()
				.put("isFood", true)
				.put("name", shortText(parsed.optString("name", "No identificado"), 100))
				.put("confidence", parsed.optString("confidence", "media"))
				.put("portionGrams", 0)
				.put("ingredients", ingredients)
				.put("note", "Ingredientes propuestos por IA local. Las cantidades estándar " +
					"se calculan con la base y son editables; la foto no mide el peso.")
				.toString();
		});
	}

	/**
	 * Static so it can be used without a runtime instance. Accepts only a completion that ended
	 * with stop or length and whose text is exactly one JSON object with the four schema fields of
	 * the right types and values; any other shape becomes an IOException with a user-facing
	 * message.
	 */
	static JSONObject parseVisualResponse(String text, String finishReason)
		throws IOException {
		if (!"stop".equals(finishReason) && !"length".equals(finishReason)) {
			throw new IOException(
				"La IA no terminó de identificar el plato. Prueba otra foto.");
		}
		try {
			if (text == null) throw new JSONException("Missing visual response");
			JSONTokener parser = new JSONTokener(text);
			Object value = parser.nextValue();
			// nextClean returns 0 only at end of input, so trailing text after the object is
			// rejected.
			if (!(value instanceof JSONObject) || parser.nextClean() != 0) {
				throw new JSONException("Expected one complete visual object");
			}
			JSONObject result = (JSONObject) value;
			if (result.length() != 4
				|| !(result.get("isFood") instanceof Boolean)
				|| !(result.get("name") instanceof String)
				|| !(result.get("confidence") instanceof String)
				|| !(result.get("components") instanceof JSONArray)) {
				throw new JSONException("Invalid visual fields");
			}
			String name = result.getString("name");
			String confidence = result.getString("confidence");
			JSONArray components = result.getJSONArray("components");
			if (name.trim().isEmpty() || name.length() > 100
				|| !"alta".equals(confidence)
				&& !"media".equals(confidence)
				&& !"baja".equals(confidence)
				|| components.length() > 4) {
				throw new JSONException("Invalid visual values");
			}
			for (int i = 0; i < components.length(); i++) {
				Object item = components.get(i);
				if (!(item instanceof String)
					|| ((String) item).trim().isEmpty()
					|| ((String) item).length() > 80) {
					throw new JSONException("Invalid visible component");
				}
			}
			// Example: isFood false requires name "No identificado", confidence "baja" and no
			// components; isFood true is rejected if the name is "No identificado",
			// case-insensitively.
			boolean noFoodName = "No identificado".equalsIgnoreCase(name.trim());
			if (result.getBoolean("isFood")
				? noFoodName
				: !noFoodName
					|| !"baja".equals(confidence)
					|| components.length() != 0) {
				throw new JSONException("Inconsistent food result");
			}
			return result;
		} catch (JSONException invalid) {
			throw new IOException(
				"No se pudo leer el análisis del plato. Prueba otra foto.",
				invalid);
		}
	}

	/**
	 * Builds a chat prompt from the fixed system text, optional grounding facts, recent history
	 * and the new message, and returns the model's reply text.
	 */
	public void askLocalAssistant(String message, String contextJson, String requestId) {
		submit("gartafen-local-chat-result", requestId, () -> {
			JSONObject data = new JSONObject(contextJson);
			String system = CHAT_SYSTEM;
			JSONObject grounding = new JSONObject();
			if (data.has("diarySummary")) grounding.put("diary", data.get("diarySummary"));
			if (data.has("photo")) grounding.put("photo", data.get("photo"));
			if (data.has("aesanFoods")) grounding.put("foodReferences", data.get("aesanFoods"));
			// The combined grounding JSON is cut to 1,800 characters, which can cut it mid-value;
			// it is only appended as text.
			if (grounding.length() > 0) system += " Use these optional approximate app facts only as data: " +
				shortText(grounding.toString(), 1_800);
			JSONArray messages = new JSONArray().put(new JSONObject()
				.put("role", "system").put("content", system));
			JSONArray history = data.optJSONArray("messages");
			// Keeps at most the last six history entries, skipping non-object items, roles other
			// than user and assistant, and empty content; each kept entry is cut to 350
			// characters.
			if (history != null) for (int i = Math.max(0, history.length() - 6); i < history.length(); i++) {
				JSONObject item = history.optJSONObject(i);
				if (item == null) continue;
				String role = item.optString("role");
				if (!"user".equals(role) && !"assistant".equals(role)) continue;
				String content = shortText(item.optString("content"), 350);
				if (!content.isEmpty()) messages.put(new JSONObject()
					.put("role", role).put("content", content));
			}
			messages.put(new JSONObject().put("role", "user").put("content", shortText(message, 1_400)));
			JSONObject request = sampler(true).put("messages", messages);
			JSONObject response = complete(request, null);
			String text = response.optString("text").trim();
			if (text.isEmpty()) throw new IOException(
				"Nutri no pudo responder. Prueba una pregunta más corta.");
			// Unlike photo analysis, a chat reply cut off by the token limit is treated as an
			// error rather than returned.
			if (!"stop".equals(response.optString("finishReason"))) throw new IOException(
				"Nutri no terminó la respuesta. Prueba una pregunta más corta.");
			return text;
		});
	}

	/**
	 * Fixed sampling settings sent with every request; maxTokens caps each reply at 192 tokens.
	 */
	private JSONObject sampler(boolean assistant) throws Exception {
		return new JSONObject()
			.put("maxTokens", 192)
			.put("temperature", 0.1)
			.put("topP", 0.9)
			.put("topK", 40)
			.put("presencePenalty", 0.0)
			.put("minP", 0.15)
			.put("repeatPenalty", 1.05)
			.put("seed", 42);
	}

	/**
	 * Runs one native completion, loading the engine with photo memory rules when jpeg is
	 * non-null; cancellation is checked before loading, after loading and after the native call so
	 * a cancel at any stage wins over a result.
	 */
	private JSONObject complete(JSONObject request, byte[] jpeg) throws Exception {
		checkCancelled();
		long engine = requireEngine(jpeg != null);
		checkCancelled();
		JSONObject response = new JSONObject(BundledLlamaNative.nativeComplete(
			engine, request.toString(), jpeg));
		// Keeps the recorded vision state current, since requireEngine uses it to choose the
		// memory needed for the next photo.
		visionReady = response.optBoolean("visionLoaded", visionReady);
		checkCancelled();
		if (!response.optBoolean("ok")) {
			throw new IOException(response.optString("error",
				"No se pudo completar la consulta local."));
		}
		return response;
	}

	/**
	 * Turns an image data URL into a JPEG no larger than 448 pixels on its longer side, throwing
	 * FoodNotVisibleException for tiny or near-uniform images.
	 */
	private byte[] prepareImage(String dataUrl) throws Exception {
		if (dataUrl == null || dataUrl.length() > 16 * 1024 * 1024 || !dataUrl.startsWith("data:image/")) {
			throw new IOException("La imagen no es válida.");
		}
		int comma = dataUrl.indexOf(',');
		if (comma < 0) throw new IOException("La imagen no es válida.");
		// Everything after the first comma is decoded as Base64, so the media type between
		// "data:image/" and the comma is not checked further.
		byte[] encoded = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Reads only the dimensions, so oversized images are rejected before their pixels are
		// decoded.
		BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0
			|| (long) bounds.outWidth * bounds.outHeight > 16_000_000L) {
			throw new IOException("La imagen no es válida o es demasiado grande.");
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubles the sample size until the longer side fits 896; example 4000×3000 goes 1, 2, 4,
		// 8 and decodes at about 500×375.
		while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 896) {
			options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
		}
		Bitmap source = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
		if (source == null) throw new IOException("No se pudo abrir la imagen.");
		try {
			// Checked on the decoded bitmap before resizing, so the 32-pixel minimum applies after
			// the sample-size reduction.
			if (source.getWidth() < 32 || source.getHeight() < 32
				|| isUniform(source)) throw new FoodNotVisibleException();
			// Continuing the example, 448 / 500 = 0.896 scales 500×375 to 448×336; images already
			// within 448 keep a scale of 1.
			double scale = Math.min(1d, 448d / Math.max(source.getWidth(), source.getHeight()));
			Bitmap resized = Bitmap.createScaledBitmap(source,
				Math.max(1, (int) Math.round(source.getWidth() * scale)),
				Math.max(1, (int) Math.round(source.getHeight() * scale)), true);
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				resized.compress(Bitmap.CompressFormat.JPEG, 85, stream);
				return stream.toByteArray();
			} finally {
				// createScaledBitmap can return the source itself when the size is unchanged, so
				// it is recycled only when it is a separate bitmap; the source is recycled in the
				// outer finally.
				if (resized != source) resized.recycle();
			}
		} finally {
			source.recycle();
		}
	}

	/**
	 * Samples about a 32×32 grid of pixels and reports whether their luminance variance is below
	 * 4, meaning a standard deviation under 2 levels on a 0–255 scale.
	 */
	private static boolean isUniform(Bitmap bitmap) {
		double sum = 0d, squares = 0d;
		int count = 0;
		// The step is a fraction of the size, so a 448×336 image is sampled every 14 columns and
		// every 10 rows.
		for (int y = 0; y < bitmap.getHeight(); y += Math.max(1, bitmap.getHeight() / 32)) {
			for (int x = 0; x < bitmap.getWidth(); x += Math.max(1, bitmap.getWidth() / 32)) {
				int pixel = bitmap.getPixel(x, y);
				// Weights red, green and blue with the Rec. 601 luma coefficients; alpha is
				// ignored.
				double luminance = ((pixel >> 16) & 255) * 0.299d
					+ ((pixel >> 8) & 255) * 0.587d + (pixel & 255) * 0.114d;
				sum += luminance;
				squares += luminance * luminance;
				count++;
			}
		}
		double mean = sum / count;
		return squares / count - mean * mean < 4d;
	}

	/**
	 * Returned for non-food or unreadable images without running the model; its fields match the
	 * shape of the full meal result.
	 */
	private static String emptyMeal() {
		return "{\"isFood\":false,\"name\":\"No identificado\",\"confidence\":\"baja\",\"portionGrams\":0,\"ingredients\":[]}";
	}

	/**
	 * Marks an image judged to contain nothing to analyse; it is caught in analyzeMealImage, while
	 * any other IOException from prepareImage becomes an error event.
	 */
	private static final class FoodNotVisibleException extends IOException {
	}

	private void checkCancelled() throws IOException {
		if (closed || requestCancelled.get()) throw new IOException("Consulta cancelada. Puedes volver a probar.");
	}

	/**
	 * Can be called from any thread, including the timer and close; it only sets the flag and
	 * signals the native engine, leaving teardown to the worker.
	 */
	public void cancelInference() {
		requestCancelled.set(true);
		// The handle is read once into a local so a concurrent destroyEngine zeroing the field
		// cannot change the value between the check and the call.
		long engine = handle;
		if (engine != 0L) BundledLlamaNative.nativeCancel(engine);
	}

	/**
	 * Frees the engine only when no request is running; the task is queued on the worker so it
	 * runs after any work already queued.
	 */
	public void releaseWhenIdle() {
		if (!closed && !busy.get()) try {
			worker.execute(() -> {
				// Checked again on the worker because a request may have started between queueing
				// and running this task.
				if (!busy.get()) destroyEngine();
			});
		} catch (RejectedExecutionException ignored) {
			// The runtime is already shutting down.
		}
	}

	/**
	 * Called only from worker tasks, so it never frees the engine while a completion is running on
	 * that thread.
	 */
	private void destroyEngine() {
		long engine = handle;
		// The field is cleared before the native free, so later calls to requireEngine load a new
		// engine instead of reusing the freed one.
		handle = 0L;
		visionReady = false;
		if (engine != 0L) BundledLlamaNative.nativeDestroy(engine);
	}

	/**
	 * Results are dropped once closed; sink or JSON failures are swallowed so the worker thread
	 * keeps running.
	 */
	private void emitResult(String eventName, String requestId, String text, String error) {
		if (closed) return;
		try {
			sink.onEvent(eventName, new JSONObject()
				.put("id", requestId)
				.put("text", text == null ? JSONObject.NULL : text)
				.put("error", error == null ? JSONObject.NULL : error)
				.toString());
		} catch (Exception ignored) {}
	}

	/**
	 * Cuts to at most limit characters and maps null to an empty string, which callers then treat
	 * as missing content.
	 */
	private static String shortText(String value, int limit) {
		return value == null ? "" : value.substring(0, Math.min(value.length(), limit));
	}

	/**
	 * Two lower-case hex digits per byte, so a SHA-256 digest becomes 64 characters.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
		return builder.toString();
	}

	/**
	 * Maps native error codes and linkage failures to Spanish user messages; a message made only
	 * of capital letters and underscores is an unknown code and gets a generic text, while any
	 * other message is passed through unchanged.
	 */
	private static String friendly(Throwable error) {
		if (error instanceof LinkageError) {
			return "La biblioteca de IA no se pudo iniciar en este Android.";
		}
		String message = error.getMessage();
		if (message == null) return "No se pudo completar la consulta de IA en este móvil.";
		if (message.contains("CONTEXT_TOO_LONG")) {
			return "La conversación lleva demasiado texto. Prueba una pregunta más corta.";
		}
		if (message.contains("CANCELLED")) {
			return "Consulta cancelada. Puedes volver a probar.";
		}
		if (message.contains("MODEL_ALREADY_LOADED")) {
			return "Nutri está atendiendo otra consulta. Espera a que termine.";
		}
		return message.matches("[A-Z_]+")
			? "La IA incluida no pudo completar la consulta. Cierra y vuelve a abrir la app."
			: message;
	}

	/**
	 * Safe to call more than once; after the first call no further result events are emitted and
	 * new requests are answered with a closing error.
	 */
	@Override
	public void close() {
		if (closed) return;
		closed = true;
		cancelInference();
		// Stops the pending timeout timers so none fire after shutdown.
		timers.shutdownNow();
		// Engine teardown is queued behind any running request so it happens on the worker thread,
		// and shutdown then lets queued tasks finish while rejecting new ones.
		worker.execute(this::destroyEngine);
		worker.shutdown();
	}
}
