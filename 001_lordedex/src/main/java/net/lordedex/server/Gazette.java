package net.lordedex.server;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.ChatFormatting;
import net.lordedex.PolisMod;
import net.lordedex.Vanilla;
import net.lordedex.post.DirectQueue;

/**
 * The client of the web gazette. Public cries are rendered in every language of {@link Wording} and posted at once;
 * personal lines wait in a {@link DirectQueue} and go out in batches. The address and key are the world's
 * {@value #FILE_NAME}, beside polis-rules.json; without them the gazette is off: nothing is posted and links are
 * refused.
 */
public final class Gazette {

    static final String FILE_NAME = "polis-gazette.json";

    /** How often waiting personal lines are sent. */
    private static final long BATCH_SECONDS = 5;
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /** How long a stopping server waits for the last lines to be taken. */
    private static final long LAST_WAIT_SECONDS = 3;
    private static final Gson GSON = new Gson();

    /** The running client, or null while the gazette is off. */
    private static volatile Gazette open;
    /** Keys the gazette counts as routine, whatever their colour. */
    private static volatile Set<String> routine = Set.of();

    private final URI address;
    private final String key;
    private final HttpClient post = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    /**
     * Personal lines are grouped by recipient until sendWaiting drains them.
     */
    private final DirectQueue<JsonObject> waiting = new DirectQueue<>(32, 64, 512);
    /** Posts not yet answered; the last of them are waited for on stop. */
    private final Set<CompletableFuture<?>> flying = ConcurrentHashMap.newKeySet();
    /**
     * A daemon thread, so the batch timer never keeps the process alive on its own.
     */
    private final ScheduledExecutorService batches = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "polis-gazette");
        thread.setDaemon(true);
        return thread;
    });

    private Gazette(URI address, String key) {
        this.address = address;
        this.key = key;
        // The first batch goes after BATCH_SECONDS, then each one BATCH_SECONDS after the last
        // ends; runs never overlap.
        batches.scheduleWithFixedDelay(this::sendWaiting, BATCH_SECONDS, BATCH_SECONDS, TimeUnit.SECONDS);
    }

    /** Reads the world's settings and opens the gazette when they name an address. */
    public static void start(Path worldRoot) {
        // Any running client is closed first, so starting a world twice leaves one batch thread,
        // not two.
        stop();
        Path file = worldRoot.resolve(FILE_NAME);
        if (!Files.isRegularFile(file)) {
            PolisMod.LOGGER.info("Polis: no {} - the gazette is off.", FILE_NAME);
            return;
        }
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject settings = GSON.fromJson(in, JsonObject.class);
            Set<String> quiet = new HashSet<>();
            if (settings.has("unremarkable")) {
                for (JsonElement each : settings.getAsJsonArray("unremarkable")) quiet.add(each.getAsString());
            }
            // Set before the address check: routine keys hold even when the gazette stays off.
            routine = Set.copyOf(quiet);
            String at = settings.has("address") ? settings.get("address").getAsString() : "";
            if (at.isBlank()) {
                PolisMod.LOGGER.info("Polis: {} names no address - the gazette is off.", FILE_NAME);
                return;
            }
            open = new Gazette(URI.create(at.endsWith("/") ? at : at + "/"),
                    settings.has("key") ? settings.get("key").getAsString() : "");
            PolisMod.LOGGER.info("Polis: the gazette is at {}.", at);
        } catch (IOException | RuntimeException unreadable) {
            PolisMod.LOGGER.warn("Polis: could not read {} - the gazette is off.", file, unreadable);
        }
    }

    /** Sends what still waits and closes the client. */
    public static void stop() {
        Gazette was = open;
        // Cleared first, so publish and tell on other threads stop adding lines before the final
        // drain.
        open = null;
        routine = Set.of();
        if (was == null) return;
        was.batches.shutdown();
        try {
            // Lets a batch already running finish before the last drain, so the two drains never
            // run at once.
            was.batches.awaitTermination(LAST_WAIT_SECONDS, TimeUnit.SECONDS);
            was.sendWaiting();
            // At most LAST_WAIT_SECONDS for all posts together; one failed post also lands in the
            // catch.
            CompletableFuture.allOf(was.flying.toArray(CompletableFuture[]::new)).get(LAST_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException late) {
            PolisMod.LOGGER.warn("Polis: the gazette did not take the last lines: {}", late.toString());
        }
        Vanilla.stop(was.post);
    }

    /** Whether the gazette counts a line of this key as routine. */
    public static boolean unremarkable(String key) {
        return routine.contains(key);
    }

    /** A public cry, posted in every language. */
    public static void publish(ChatFormatting colour, String link, String key, List<String> args, String face) {
        Gazette here = open;
        if (here == null) return;
        JsonObject cry = line(colour, link, key, args);
        if (face != null) cry.addProperty("face", face);
        here.send("cry", cry);
    }

    /** A personal line for one player, held until the next batch. */
    public static void tell(UUID who, ChatFormatting colour, String link, String key, List<String> args, UUID actor) {
        Gazette here = open;
        // Lines without a recipient are dropped, not queued.
        if (here == null || who == null) return;
        here.waiting.offer(who.toString(), actor == null ? null : actor.toString(),
                line(colour, link, key, args), Herald.grave(colour, key));
    }

    /**
     * Asks the gazette whether the code it gave out belongs to this player, and answers with the key to show:
     * {@code polis.cmd.link_done}, or why not. The answer comes on another thread.
     */
    public static void verify(UUID who, String name, String code, Consumer<String> answer) {
        Gazette here = open;
        if (here == null) {
            answer.accept("polis.cmd.link_off");
            return;
        }
        JsonObject ask = new JsonObject();
        ask.addProperty("uuid", who.toString());
        ask.addProperty("name", name);
        ask.addProperty("code", code);
        // The answer runs on the HTTP client's thread. A transport failure gives link_failed; any
        // status outside 200–299 gives link_refused.
        here.post.sendAsync(here.request("link", ask), HttpResponse.BodyHandlers.discarding())
                .whenComplete((reply, failed) -> answer.accept(failed != null ? "polis.cmd.link_failed"
                        : reply.statusCode() / 100 == 2 ? "polis.cmd.link_done" : "polis.cmd.link_refused"));
    }

    /** One line as the gazette keeps it: its key and colour, and its words in every language. */
    private static JsonObject line(ChatFormatting colour, String link, String key, List<String> args) {
        JsonObject line = new JsonObject();
        line.addProperty("key", key);
        // Absent colour and link become empty strings, so every line carries the same fields.
        line.addProperty("colour", colour == null ? "" : colour.getName());
        line.addProperty("link", link == null ? "" : link);
        JsonObject text = new JsonObject();
        for (String language : Wording.LANGUAGES) text.addProperty(language, Wording.render(language, key, args));
        line.add("text", text);
        return line;
    }

    private void sendWaiting() {
        // Each recipient's lines go out as one "tell" post, together with the batch's dropped
        // count.
        for (Map.Entry<String, DirectQueue.Batch<JsonObject>> each : waiting.drain().entrySet()) {
            JsonObject batch = new JsonObject();
            batch.addProperty("to", each.getKey());
            JsonArray lines = new JsonArray();
            each.getValue().lines().forEach(lines::add);
            batch.add("lines", lines);
            batch.addProperty("dropped", each.getValue().dropped());
            send("tell", batch);
        }
    }

    private void send(String path, JsonObject body) {
        // Fire and forget: a failed post is logged, never retried.
        CompletableFuture<?> sent = post.sendAsync(request(path, body), HttpResponse.BodyHandlers.discarding())
                .whenComplete((reply, failed) -> {
                    if (failed != null || reply.statusCode() / 100 != 2) {
                        PolisMod.LOGGER.warn("Polis: the gazette did not take a {}: {}", path,
                                failed != null ? failed.toString() : "status " + reply.statusCode());
                    }
                });
        // Added before the removal is registered: a post already done removes itself at once,
        // which only works if it is already in the set.
        flying.add(sent);
        sent.whenComplete((reply, failed) -> flying.remove(sent));
    }

    private HttpRequest request(String path, JsonObject body) {
        return HttpRequest.newBuilder(address.resolve(path))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Authorization", "Bearer " + key)
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                .build();
    }
}
