package com.teltaza.posdeviceapp.hardware.media;

import android.content.Context;
import android.media.MediaPlayer;

import com.teltaza.posdeviceapp.core.PosLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lecteur des fichiers audio MP3 joués lors d'une vente.
 *
 * Les fichiers sont téléchargés à la demande depuis {@link #AUDIO_URL} dans le
 * stockage privé de l'application ({@link Context#getFilesDir()}), puis relus
 * localement.
 *
 * Le téléchargement n'a lieu qu'une fois : un fichier déjà présent sur le
 * périphérique est simplement relu. En cas d'échec de téléchargement (réseau
 * absent, fichier introuvable), l'exception est propagée à l'appelant.
 */
public class SaleNumAudioPlayer {

    private static final String TAG = "SaleNumAudioPlayer";

    private static final String AUDIO_URL = "https://audio.example/audio/mp3/";
    private static final int TIMEOUT_MS = 10_000;

    private final Context context;

    private MediaPlayer mediaPlayer;

    public SaleNumAudioPlayer(Context context) {
        // Only the application context is kept, so this long-lived player does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Joue le fichier audio nommé {@code fileName}.
     * Le fichier est téléchargé s'il n'est pas déjà en cache, puis la lecture
     * est lancée ; l'appel attend au plus {@link #TIMEOUT_MS} que le lecteur
     * soit prêt, sans attendre la fin de la lecture.
     *
     * @throws IOException si le fichier ne peut pas être téléchargé.
     */
    public synchronized void play(String fileName) throws IOException {
        // The cache key is the bare file name. Any file already present under that name is played
        // as is, without another download.
        File cached = new File(context.getFilesDir(), fileName);
        if (!cached.exists()) {
            download(fileName, cached);
        }
        playFile(cached);
    }

    private void download(String fileName, File destination) throws IOException {
        URL url = new URL(AUDIO_URL + fileName);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.connect();

        int code = connection.getResponseCode();
        // A non-200 status throws before the output stream is opened, so no file is written for
        // that name.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Téléchargement audio échoué, code HTTP " + code);
        }

        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Un fichier partiel ne doit pas rester sous le nom du cache : il serait relu tel quel.
            destination.delete();
            throw e;
        }
    }

    private void playFile(File file) {
        if (mediaPlayer != null) {
            // Any previous player is released first, so only one sound plays at a time. Since play
            // is synchronized, calls are handled one after another.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Either the prepared listener or the error listener counts this down, so the wait ends on
        // success or on error.
        CountDownLatch ready = new CountDownLatch(1);
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.setOnPreparedListener(mp -> {
                mp.start();
                ready.countDown();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                PosLogger.w(TAG, "MediaPlayer erreur (" + file.getName()
                        + ") : what=" + what + " extra=" + extra);
                ready.countDown();
                // Returning true marks the error as handled, so the completion listener does not
                // run. This player is then released by the next play call.
                return true;
            });
            player.setOnCompletionListener(mp -> {
                // Release happens on completion. The field is cleared only if it still points to
                // this player, because a later play may already have replaced it.
                mp.release();
                if (mediaPlayer == mp) {
                    mediaPlayer = null;
                }
            });
            player.prepareAsync();
            // The player is stored before waiting, so the next play can release it even if
            // preparation never finished.
            mediaPlayer = player;
        } catch (IOException e) {
            PosLogger.w(TAG, "Lecture audio impossible (" + file.getName()
                    + ") : " + e.getMessage());
            return;
        }

        try {
            // On timeout the problem is only logged. Preparation continues and the sound may still
            // start later.
            if (!ready.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                PosLogger.w(TAG, "Préparation audio jamais terminée (" + file.getName() + "), timeout");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
