/*
 * Routes form callbacks to a companion handler class that is found by naming convention. Both
 * callBack overloads pass the event's id, callback kind and event class to dispatch. dispatch
 * resolves the handler class once per plugin class and caches it. It then invokes every public
 * method whose annotation kind, id list and two parameter types all match, with all of them
 * sharing one lazily created handler instance. Exceptions from handlers propagate to the caller.
 */
package kd.imc.sim.common.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;

/**
 * 弹框回调分发：插件 x.y.SomePlugin 的回调处理类为 x.y.callback.SomeCallBack（插件类找不到时沿父类查找），
 * 其中标注了 {@link CallBackAnnotation} 且标识与回调标识相同、类型相符的方法都会被调用。
 */
public final class SimCallBackHelper {

    private static final Log LOGGER = LogFactory.getLog(SimCallBackHelper.class);
    /**
     * Caches plugin class to handler class. NONE stands in for "no handler" because
     * ConcurrentHashMap.computeIfAbsent stores nothing when the function returns null, and the
     * search would otherwise repeat on every callback.
     */
    private static final Map<Class<?>, Class<?>> CALLBACK_CLASSES = new ConcurrentHashMap<>();
    private static final Class<?> NONE = Void.class;

    private SimCallBackHelper() {
    }

    /**
     * 关闭子页面的回调（按 actionId 分发）
     */
    public static void callBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        dispatch(plugin, event.getActionId(), CallBackEnum.CLOSED, event, ClosedCallBackEvent.class);
    }

    /**
     * 确认框的回调（按 callBackId 分发）
     */
    public static void callBack(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
        dispatch(plugin, event.getCallBackId(), CallBackEnum.CONFIRM, event, MessageBoxClosedEvent.class);
    }

    private static void dispatch(AbstractFormPlugin plugin, String id, CallBackEnum type, Object event, Class<?> eventClass) {
        // A callback without an id has nothing to match and is ignored.
        if (id == null) {
            return;
        }
        Class<?> callBackClass = CALLBACK_CLASSES.computeIfAbsent(plugin.getClass(), SimCallBackHelper::findCallBackClass);
        if (callBackClass == NONE) {
            return;
        }
        Object handler = null;
        // getMethods also returns inherited public methods, and the JDK gives no fixed order, so
        // several matching handlers run in an unspecified order.
        for (Method method : callBackClass.getMethods()) {
            CallBackAnnotation annotation = method.getAnnotation(CallBackAnnotation.class);
            if (annotation == null || annotation.callback() != type || !Arrays.asList(annotation.value()).contains(id)) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            // The first parameter must accept this plugin instance, and the second must be a
            // supertype of the event class. For example, (SomePlugin, ClosedCallBackEvent) or
            // (AbstractFormPlugin, Object) both match.
            if (params.length != 2 || !params[0].isInstance(plugin) || !params[1].isAssignableFrom(eventClass)) {
                continue;
            }
            try {
                // The handler is created only when the first method matches, needs an accessible
                // no-argument constructor, and is reused for the other matches in this dispatch.
                if (handler == null) {
                    handler = callBackClass.newInstance();
                }
                method.invoke(handler, plugin, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new KDBizException(cause.getMessage());
            } catch (ReflectiveOperationException e) {
                LOGGER.error("callback " + id + " failed", e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private static Class<?> findCallBackClass(Class<?> pluginClass) {
        // Walks from the plugin class up through its superclasses and stops before Object, so a
        // subclass without a handler can reuse its parent's.
        for (Class<?> c = pluginClass; c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getName();
            int dot = name.lastIndexOf('.');
            String simpleName = name.substring(dot + 1);
            if (!simpleName.endsWith("Plugin")) {
                continue;
            }
            // For example, x.y.SomePlugin maps to x.y.callback.SomeCallBack. Classes whose simple
            // name does not end in "Plugin" are skipped.
            String callBackName = name.substring(0, dot) + ".callback."
                    + simpleName.substring(0, simpleName.length() - "Plugin".length()) + "CallBack";
            try {
                // The first class that loads wins, so a subclass's handler hides its parent's
                // handler.
                return Class.forName(callBackName);
            } catch (ClassNotFoundException e) {
                // 没有回调处理类，再看父类
            }
        }
        return NONE;
    }
}
