/*
 * Base for services that turn a JSON reply into their own exception type E through parseError,
 * optionally holding a Context.
 */
package apicore;

import android.content.Context;

import org.json.JSONObject;

/**
 * Base of the face API services: each one reads its own error out of a reply.
 */
public abstract class BaseService<E extends Exception> {

    public final Context context;

    /**
     * context stays null through this constructor.
     */
    public BaseService() {
        this(null);
    }

    public BaseService(Context context) {
        this.context = context;
    }

    public abstract E parseError(JSONObject response);
}
