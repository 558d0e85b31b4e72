package tr.norrotro.pdf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import tr.norrotro.pdf.cihaz.PlayHizmetleri;

/**
 * The start, not a test: Robolectric launches MainActivity as Android would (with ACTION_VIEW for
 * -Ddosya=FILE if given), then each line of -Dmesajlar=FILE goes to the bridge as the page's
 * postMessage sends it, and every reply and event the bridge sends back to the page is printed.
 * A line's $saveId becomes the saveId of the latest saveBegin reply; a line that isn't JSON is
 * handed on and nothing is printed for it.
 * -DplayHizmetleri=true makes the Play services stand-in present. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    @Test
    public void baslat() throws Exception {
        String dosya = System.getProperty("dosya", "");
        Sayfa s = new Sayfa(dosya.isEmpty() ? null
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dosya).getAbsoluteFile())));
        PlayHizmetleri.var = Boolean.getBoolean("playHizmetleri");
        int yazilan = 0;
        String saveId = "";
        for (String satir : Files.readAllLines(Path.of(System.getProperty("mesajlar")))) {
            if (satir.isBlank()) continue;
            satir = satir.replace("$saveId", saveId);
            Object id;
            try {
                id = new JSONObject(satir).opt("id");
            } catch (JSONException e) {
                s.ilet(satir);
                continue;
            }
            System.out.println("> " + satir);
            s.ilet(satir);
            if (!s.dene(() -> Sayfa.mesajlar().stream().anyMatch(m -> String.valueOf(id).equals(String.valueOf(m.opt("id")))), 500)) {
                System.out.println("(yanıt yok)");
            }
            List<JSONObject> m = Sayfa.mesajlar();
            for (; yazilan < m.size(); yazilan++) {
                System.out.println("< " + m.get(yazilan));
                JSONObject sonuc = m.get(yazilan).optJSONObject("result");
                if (sonuc != null && sonuc.has("saveId")) saveId = sonuc.getString("saveId");
            }
        }
    }
}
