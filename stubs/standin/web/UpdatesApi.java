/*
 * Names today's and tomorrow's background images from the epoch day in the requested offset, taken
 * modulo the number of images: with three images, day 19000 gives index 1 and then index 2. Each
 * image is served as a one-colour PNG of its size, and an empty list gives 503.
 */
package standin.web;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the web stand-in (see {@link WebStandIn}): stands in for the app's update server that
 * names the lock screen's daily background images (GET
 * updates.example/app/update/backgroundImageUrls?tz=+HHMM gives {currImgUrl, nextImgUrl}) and
 * serves them as PNG files. The images are added by a test or the start example; the day in the
 * asked time zone picks today's and tomorrow's.
 */
public final class UpdatesApi implements WebStandIn.Module {

    /** One background image. */
    public static final class Image {
        public final String name;
        public final int width;
        public final int height;
        public final int rgb;

        Image(String name, int width, int height, int rgb) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.rgb = rgb;
        }
    }

    private final List<Image> images = new ArrayList<>();

    @Override
    public void install(WebStandIn server) {
        server.route("updates.example", "GET", "/app/update/backgroundImageUrls", this::urls);
        server.route("updates.example", "GET", "/app/update/backgroundImages/*", this::image);
    }

    /** Adds an image "name.png" of one colour (0xRRGGBB). */
    public synchronized Image addImage(String name, int width, int height, int rgb) {
        Image i = new Image(name, width, height, rgb);
        images.add(i);
        return i;
    }

    /** The URL the app is given for an image. */
    public static String urlOf(Image i) {
        return "https://updates.example/app/update/backgroundImages/" + i.name + ".png";
    }

    private void urls(Exchange ex) throws IOException {
        ZoneOffset zone;
        try {
            // the app sends "+0530" unencoded, so its "+" arrives as a space
            String tz = ex.query("tz") == null ? null : ex.query("tz").trim().replace(' ', '+');
            if (tz != null && Character.isDigit(tz.charAt(0))) tz = "+" + tz;
            zone = tz == null ? ZoneOffset.UTC : ZoneOffset.of(tz.substring(0, 3) + ":" + tz.substring(3));
        } catch (RuntimeException e) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "bad tz");
            ex.sendJson(400, err);
            return;
        }
        Image curr;
        Image next;
        synchronized (this) {
            if (images.isEmpty()) {
                JsonObject err = new JsonObject();
                err.addProperty("error", "no images");
                ex.sendJson(503, err);
                return;
            }
            long day = Instant.now().atOffset(zone).toLocalDate().toEpochDay();
            int i = (int) Math.floorMod(day, (long) images.size());
            curr = images.get(i);
            next = images.get((i + 1) % images.size());
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("currImgUrl", urlOf(curr));
        reply.addProperty("nextImgUrl", urlOf(next));
        ex.sendJson(200, reply);
    }

    private void image(Exchange ex) throws IOException {
        String file = ex.path().substring(ex.path().lastIndexOf('/') + 1);
        Image found = null;
        synchronized (this) {
            for (Image i : images) {
                if ((i.name + ".png").equals(file)) found = i;
            }
        }
        if (found == null) {
            ex.sendText(404, "no such image");
            return;
        }
        ex.send(200, "image/png", Images.png(found.width, found.height, found.rgb));
    }
}
