/*
 * Delivers named callbacks by reflection on the thread whose Looper this Handler was built on.
 * Each doCallback method turns its first argument into a method name, either the string itself or
 * the simple class name of any other object. It wraps that name and the arguments in an
 * InvokeMethod and posts it. When InvokeMethod runs, it looks up a method with that name on the
 * runtime class whose parameter types match the arguments' runtime classes exactly. If that fails,
 * it tries a one-String fallback method (onDataPXR or onErrorPXR) and passes it the name.
 */
package com.zoho.livechat.android.operation;

import android.os.Handler;

import java.lang.reflect.Method;

public class LDOperationCallback extends Handler {
    /**
     * Handler's no-argument constructor binds to the calling thread's Looper, so create this on
     * the thread that should run the callbacks; on a thread without a Looper it throws.
     */
    public LDOperationCallback() {
        super();
    }

    public void doCallbackOnData(Object oprName, Object... args) {
        try {
            String methodName = "";
            String callbackMethod = "";
            // Example: an object of class Foo with a Hashtable argument targets Foo(Hashtable),
            // and if that fails, onDataPXR("Foo") runs instead; a String name gets an empty
            // fallback, so a miss is dropped.
            if (oprName instanceof String) {
                methodName = (String) oprName;
            } else {
                methodName = oprName.getClass().getSimpleName();
                callbackMethod = "onDataPXR";
            }
            InvokeMethod method = new InvokeMethod(methodName, callbackMethod, args);
            this.post(method);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doCallbackOnError(Object oprName, Object... args) {
        try {
            String methodName = "";
            String callbackMethod = "";
            // Same naming rule as doCallbackOnData, but non-String names fall back to
            // onErrorPXR(String).
            if (oprName instanceof String) {
                methodName = (String) oprName;
            } else {
                methodName = oprName.getClass().getSimpleName();
                callbackMethod = "onErrorPXR";
            }
            InvokeMethod method = new InvokeMethod(methodName, callbackMethod, args);
            this.post(method);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doCallbackOnMessage(Object oprName, Object... args) {
        try {
            String methodName = "";
            if (oprName instanceof String) {
                methodName = (String) oprName;
            } else {
                methodName = oprName.getClass().getSimpleName();
            }
            // Messages never get a fallback: the empty name matches no method, so a callback the
            // subclass doesn't declare is silently dropped.
            InvokeMethod method = new InvokeMethod(methodName, "", args);
            this.post(method);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class InvokeMethod implements Runnable {
        private String oprMethodName;
        private String opr;
        private Object[] args;

        InvokeMethod(String oprName, String opr, Object... args) {
            oprMethodName = oprName;
            this.args = args;
            this.opr = opr;
        }

        /**
         * getDeclaredMethod matches parameter types exactly and sees only methods declared on the
         * runtime class itself, so a Hashtable argument needs a parameter declared as Hashtable,
         * not Map or Object.
         */
        public Class[] getTypeDefinition(Object... args) {
            Class[] types = new Class[args.length];
            for (int i=0; i<args.length; ++i) {
                types[i] = args[i].getClass();
            }

            return types;
        }

        @Override
        public void run() {
            try {
                Class[] argType = getTypeDefinition(args);
                Method nameMethod = LDOperationCallback.this.getClass().getDeclaredMethod(oprMethodName, argType);
                nameMethod.invoke(LDOperationCallback.this, args);
            } catch (Exception e) {
                // This branch runs on any failure, including an exception thrown inside the target
                // method, so the fallback can fire even though the named method exists.
                try {
                    Class[] argType = getTypeDefinition(args);
                    Method oprMethod = LDOperationCallback.this.getClass().getDeclaredMethod(opr, String.class);
                    oprMethod.invoke(LDOperationCallback.this, oprMethodName);
                } catch (NoSuchMethodException ex) {
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
