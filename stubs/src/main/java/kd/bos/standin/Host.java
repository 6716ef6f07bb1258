// Stand-in for the host platform: the runner. Loads data, calls a class as the platform would, prints the result.
package kd.bos.standin;

import java.lang.reflect.*;
import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.schedule.executor.AbstractTask;

public final class Host {
	private static final Object LOCK = new Object();
	private static int pending;

	private Host() {
	}

	/** Usage: Host --data f.json [--data g.json] &lt;class&gt; &lt;method&gt; [args...] */
	public static void main(String[] argv) {
		List<String> args = new ArrayList<>(Arrays.asList(argv));
		try {
			while (args.size() > 1 && "--data".equals(args.get(0))) {
				DataLoader.load(args.get(1));
				args.subList(0, 2).clear();
			}
			if (args.size() < 2) {
				throw new IllegalArgumentException("usage: Host --data f.json [--data g.json] <class> <method> [args...]");
			}
			EntityStore.clearChanged();
			Object result = call(TypesContainer.getOrRegister(args.get(0)), args.get(1), args.subList(2, args.size()));
			awaitThreads();
			System.out.println("result:");
			System.out.println(json(result));
			for (String entity : EntityStore.changed()) {
				System.out.println(entity + ":");
				System.out.println(json(EntityStore.rows(entity)));
			}
			System.exit(0);
		} catch (Throwable e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			System.err.println(cause.getClass().getName() + ": " + cause.getMessage());
			System.exit(1);
		}
	}

	private static Object call(Class<?> type, String method, List<String> args) throws Exception {
		if (AbstractTask.class.isAssignableFrom(type) && "execute".equals(method)) {
			Map<String, Object> params = args.isEmpty() ? new HashMap<>() : JSON.parseObject(args.get(0));
			((AbstractTask) type.newInstance()).execute(RequestContext.get(), params);
			return null;
		}
		if (IEventServicePlugin.class.isAssignableFrom(type) && "handleEvent".equals(method)) {
			List<String> keys = args.size() > 2 ? Arrays.asList(args.get(2).split(",")) : new ArrayList<>();
			return ((IEventServicePlugin) type.newInstance()).handleEvent(new EntityEvent(args.get(0), args.get(1), keys));
		}
		List<Method> overloads = new ArrayList<>();
		for (Method m : type.getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.size()) {
				overloads.add(m);
			}
		}
		// the same choice on every run: String parameters first, then the first overload the text arguments convert to
		overloads.sort(Comparator.comparingInt(Host::textParams).reversed().thenComparing(Method::toGenericString));
		RuntimeException unconverted = null;
		for (Method m : overloads) {
			Object[] values = new Object[args.size()];
			try {
				for (int i = 0; i < values.length; i++) {
					values[i] = convert(args.get(i), m.getParameterTypes()[i], m.getGenericParameterTypes()[i]);
				}
			} catch (RuntimeException e) {
				unconverted = e;
				continue;
			}
			Object target = Modifier.isStatic(m.getModifiers()) ? null : type.newInstance();
			return m.invoke(target, values);
		}
		if (unconverted != null) {
			throw unconverted;
		}
		throw new NoSuchMethodException(type.getName() + "." + method + " with " + args.size() + " arguments");
	}

	private static int textParams(Method m) {
		return (int) Arrays.stream(m.getParameterTypes()).filter(t -> t == String.class).count();
	}

	private static Object convert(String arg, Class<?> type, Type generic) {
		if (type == String.class || type == Object.class) {
			return arg;
		}
		if (arg.trim().startsWith("{") || arg.trim().startsWith("[")) {
			return JSON.parseObject(arg, generic);
		}
		try {
			// a type built from its id, as an index configuration is (new EsConfig(id))
			return type.getConstructor(Long.class).newInstance(Long.valueOf(arg));
		} catch (ReflectiveOperationException | NumberFormatException e) {
			return TypeUtils.cast(arg, type, ParserConfig.getGlobalInstance());
		}
	}

	private static String json(Object value) {
		return JSON.toJSONString(Values.printable(value), SerializerFeature.PrettyFormat,
				SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect,
				SerializerFeature.WriteDateUseDateFormat);
	}

	/** Wraps work handed to a thread pool so that awaitThreads() waits for it. */
	public static Runnable track(Runnable task) {
		synchronized (LOCK) {
			pending++;
		}
		return () -> {
			try {
				task.run();
			} catch (Throwable e) {
				Logger.getLogger(Host.class.getName()).log(Level.SEVERE, "thread work failed", e);
			} finally {
				synchronized (LOCK) {
					pending--;
					LOCK.notifyAll();
				}
			}
		};
	}

	/** Waits until all work handed to the thread pools has finished. */
	public static void awaitThreads() {
		synchronized (LOCK) {
			while (pending > 0) {
				try {
					LOCK.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
