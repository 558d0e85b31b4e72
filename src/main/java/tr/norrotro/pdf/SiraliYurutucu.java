package tr.norrotro.pdf;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * İşleri alttaki yürütücüde sırayla, tek seferde bir tane çalıştırır:
 * her iş bir öncekinin bitmesini bekler.
 */
final class SiraliYurutucu implements Executor {

    private final Executor alt;
    private final ArrayDeque<Runnable> kuyruk = new ArrayDeque<>();
    private Runnable aktif;

    SiraliYurutucu(Executor alt) {
        this.alt = alt;
    }

    @Override
    public synchronized void execute(Runnable g) {
        // sonraki runs in finally, so a task that throws still starts the next one.
        kuyruk.offer(() -> {
            try {
                g.run();
            } catch (Throwable t) {
                Log.e("NorrotroKopru", "gorev hatasi", t);
            } finally {
                sonraki();
            }
        });
        // aktif stays non-null from hand-off until the task ends. New work starts the chain only
        // when it is idle.
        if (aktif == null) {
            sonraki();
        }
    }

    private synchronized void sonraki() {
        aktif = kuyruk.poll();
        if (aktif != null) {
            try {
                alt.execute(aktif);
            } catch (RuntimeException red) {
                // Alt yürütücü işi reddetti: kuyruk aktif sanılıp sonsuza kadar donmasın.
                kuyruk.clear();
                aktif = null;
            }
        }
    }
}
