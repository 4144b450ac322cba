/*
 * Holds shared response state for the models and routes each finished request back to its caller.
 * A caller registers itself and the name of a public no-argument method. executeCallBackFunction
 * first lets showError display any errors text, and calls that method only if nothing was
 * displayed.
 */
package communication.models;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CModel {


    // Response info

    public boolean hasError = false;
    public String errors = null;
    public String responseMessage;
    public Session session;

    // Object and Method who called
    public Object callerObject;
    public Method callBackMethod;


    public void setCallBackFunction(Object caller, String methodName) {

        callerObject = caller;

        try {

            // getMethod finds only public methods with no parameters; if none matches,
            // callBackMethod keeps its old value, so a new model never calls back.
            callBackMethod = callerObject.getClass().getMethod(methodName);


        } catch (NoSuchMethodException e) {

            e.printStackTrace();

        }

    }

    public void executeCallBackFunction() {

        if (callBackMethod != null && callerObject != null) {

            // Only show errors if they occur
            if (showError()) {
                // A displayed error replaces the callback for that reply.
                return;
            }

            try {

                callBackMethod.invoke(callerObject);

            } catch (IllegalAccessException e) {

                e.printStackTrace();

            } catch (InvocationTargetException e) {

                e.printStackTrace();

            }

        }

    }

    public boolean showError() {

        // If no errors then return
        if (errors == null)
            return false;


        //If object is a fragment or activity then try displaying error

        if (callerObject instanceof Fragment || callerObject instanceof Activity) {

            try {

                // The caller needs a public displayErrors(String) method; if it is missing or
                // throws, the error is logged and false lets the callback run.
                Method displayErrors = callerObject.getClass().getMethod("displayErrors", String.class);
                displayErrors.invoke(callerObject, errors);

                return true;

            } catch (Throwable e) {

                Log.e("Failed Error Display", e.getMessage());

            }

            return false;


        }


        // Pass the errors on to a calling model
        if (callerObject instanceof CModel) {

            // The message is copied onto a calling model, and false is returned so that model's
            // callback still runs and can read it.
            try {
                ((CModel) callerObject).errors = errors;
            } catch (Throwable e) {

            }
        }


        return false;

    }

    public void setUserSession(Session userSession) {

        session = userSession;

    }


    /**
     * errors is left untouched here; subclasses that clear it do so in onSuccess.
     */
    public void reset() {

        hasError = false;
        responseMessage = null;


    }


}
