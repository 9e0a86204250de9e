/*
 * Turns a result Message into the list shape passed to the O1 reply's i method, then returns
 * UnitResult.INSTANCE. Each branch sends either a three-entry error list or a one-entry success
 * list. Mode 0 casts the success value to List, and every other mode casts it to String.
 */
package app.vpn;

import android.util.Log;

import com.google.android.gms.internal.measurement.D0_2;
import com.google.android.gms.internal.measurement.O1;

import app.util.AppUtil;
import collections.ListUtils;
import functions.Callback;
import result.ErrorResult;
import result.Message;
import result.UnitResult;

import java.util.List;

public final class ResultCallback implements Callback {
    /**
     * Only 0 selects the List branch; any other value, negative ones included, takes the String
     * branch.
     */
    public final int mode;
    public final O1 callback;

    public ResultCallback(O1 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        List errorDetails;

        switch (this.mode) {
            case 0: {
                Throwable error = Message.errorOf(((Message) obj).value);

                O1 reply = this.callback;

                // A PluginException contributes its own code, message and details. Any other
                // Throwable is described by its simple class name, its toString text, and a string
                // combining its cause and stack trace, so an error reply always has three entries.
                if (error != null) {
                    if (error instanceof PluginException) {
                        PluginException exception = (PluginException) error;
                        errorDetails = ListUtils.asList(new Object[]{exception.code, exception.message, exception.details});
                    } else {
                        errorDetails = ListUtils.asList(new String[]{
                                error.getClass().getSimpleName(),
                                error.toString(),
                                D0_2.q("Cause: ", error.getCause(), ", Stacktrace: ", Log.getStackTraceString(error))
                        });
                    }

                    reply.i(errorDetails);
                } else {
                    Object value = ((Message) obj).value;
                    // An ErrorResult value becomes null here, giving a one-entry list that holds
                    // null. Any other value that isn't a List throws ClassCastException.
                    List list = (!(value instanceof ErrorResult)) ? (List) value : null;
                    reply.i(AppUtil.singletonListOf(list));
                }

                return UnitResult.INSTANCE;
            }
            default: {
                Throwable error = Message.errorOf(((Message) obj).value);
                O1 reply = this.callback;
                if (error != null) {
                    if (error instanceof PluginException) {
                        PluginException exception = (PluginException) error;
                        errorDetails = ListUtils.asList(new Object[]{exception.code, exception.message, exception.details});
                    } else {
                        errorDetails = ListUtils.asList(new String[]{
                                error.getClass().getSimpleName(),
                                error.toString(),
                                D0_2.q("Cause: ", error.getCause(), ", Stacktrace: ", Log.getStackTraceString(error))
                        });
                    }
                    reply.i(errorDetails);
                } else {
                    Object value = ((Message) obj).value;
                    // Works like mode 0, except a success value must be a String or null for the
                    // cast to pass.
                    String str = (!(value instanceof ErrorResult)) ? (String) value : null;
                    reply.i(AppUtil.singletonListOf(str));
                }

                return UnitResult.INSTANCE;
            }
        }
    }
}
