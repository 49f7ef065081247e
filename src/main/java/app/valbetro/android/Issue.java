/*
 * Defines the app's checked error type, whose message is already user-facing text, plus subclasses
 * that mark access, storage and cancellation failures. explain turns any throwable into a message
 * for display.
 */
package app.valbetro.android;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

class Issue extends IOException {
    public Issue(String s) {
        super(s);
    }

    /**
     * Issue messages are shown as they are, and known network, permission and disk-full errors get
     * fixed messages. Everything else falls back to a generic one; disk-full is recognised only by
     * ENOSPC appearing in the message text.
     */
    public static String explain(Throwable e) {
        if (e instanceof Issue) return e.getMessage();
        if (e instanceof UnknownHostException || e instanceof ConnectException)
            return "Ağa ulaşılamadı. Bağlantını kontrol edip tekrar deneyebilirsin.";
        if (e instanceof SocketTimeoutException)
            return "Bağlantı zaman aşımına uğradı. Tekrar deneyebilirsin.";
        if (e instanceof SecurityException)
            return "Android dosyaya erişim vermedi. Videoyu yeniden paylaşabilirsin.";
        if (e instanceof IOException && String.valueOf(e.getMessage()).contains("ENOSPC"))
            return "Telefonda yeterli boş alan yok.";
        return "Video alınamadı. Bağlantını kontrol edip tekrar deneyebilirsin.";
    }

    public static final class Access extends Issue {
        public Access(String s) {
            super(s);
        }
    }

    public static final class Storage extends Issue {
        public Storage(String s) {
            super(s);
        }
    }

    /**
     * Always carries the same fixed cancellation message.
     */
    public static final class Stop extends Issue {
        public Stop() {
            super("İndirme iptal edildi.");
        }
    }
}
