/*
 * Answers the system's window container transaction callback as a hand-written Binder. The
 * constructor finds the onTransactionReady code by reflection. onTransact reads the transaction,
 * has SplitRootOrganizer set the root bounds, applies it and schedules follow-up updates. Frame
 * state is changed only under frame.lock.
 */
package unnamed;

import android.os.Binder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;

public final class TransactionCallback extends Binder {
    public final SplitRootOrganizer frame;
    public final int transactionCode;
    /**
     * Opens when the first callback finishes. Because it is counted down in finally, waiters are
     * released even when handling fails.
     */
    public final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Holds the failure text. It is volatile so a thread that passes the ready latch sees the
     * value written on the binder thread.
     */
    public volatile String error;

    public TransactionCallback(SplitRootOrganizer frame)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        this.frame = frame;
        transactionCode = SplitRootOrganizer.getTransactionCode(Class.forName(
                "android.window.IWindowContainerTransactionCallback$Stub"),
                "onTransactionReady");
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // This is the standard descriptor query, answered with the interface name.
        if (code == INTERFACE_TRANSACTION) {
            if (reply != null) {
                reply.writeString(
                        "android.window.IWindowContainerTransactionCallback");
            }
            return true;
        }
        // Unknown codes return false, so Binder treats them as unhandled.
        if (code != transactionCode) return false;
        Object transaction = null;
        try {
            data.enforceInterface(
                    "android.window.IWindowContainerTransactionCallback");
            // Discards the int that comes before the transaction in the parcel.
            data.readInt();
            transaction = SplitRootOrganizer.readParcelable(
                    frame.transactionClass, data);
            // Once released, the callback is acknowledged without a reply.
            if (frame.released) return true;
            if (transaction == null || !frame.waitForSurfaces()) {
                throw new IllegalStateException("root frame missing");
            }
            synchronized (frame.lock) {
                // released is checked again after taking the lock, because the frame can be
                // released between the first check and acquiring it.
                if (frame.released) return true;
                frame.visible = true;
                frame.applyRootBounds(transaction);
                frame.transactionClass.getMethod("apply").invoke(transaction);
                frame.scheduleUpdate();
            }
        } catch (Exception exception) {
            error = exception.toString();
            System.err.println("split root frame " + exception);
            // On failure, a transaction that was already read is still applied, unless the frame
            // was released in the meantime.
            try {
                synchronized (frame.lock) {
                    if (transaction != null && !frame.released) {
                        frame.transactionClass.getMethod("apply")
                                .invoke(transaction);
                    }
                }
            } catch (Exception ignored) {
            }
        } finally {
            // close runs on every exit path, including the early returns for a released frame.
            if (transaction != null) {
                try {
                    frame.transactionClass.getMethod("close")
                            .invoke(transaction);
                } catch (Exception ignored) {
                }
            }
            ready.countDown();
        }
        // The early returns inside try skip this reply write.
        if (reply != null) reply.writeNoException();
        return true;
    }
}
