package de.vw.exam.server.shared.common;

import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.ObjectName;

/**
 * Registers the MBeans of the server at the platform MBeanServer.
 */
public final class MBeanUtil {

	/**
	 * Every name goes after this prefix. Characters that are illegal in an ObjectName make the
	 * call fail with IllegalStateException.
	 */
	private static final String DOMAIN = "de.vw.exam:name=";

	private MBeanUtil() {
	}

	public static void registerMBean(final Object mbean, final String name) {
		try {
			// Registering a name that is already registered fails, because the platform server
			// rejects duplicates.
			ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, new ObjectName(DOMAIN + name));
		} catch (JMException e) {
			throw new IllegalStateException("Could not register MBean " + name, e);
		}
	}

	public static void unregisterMBean(final String name) {
		try {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(DOMAIN + name));
		} catch (JMException e) {
			throw new IllegalStateException("Could not unregister MBean " + name, e);
		}
	}

	/**
	 * Logs the error and returns an exception that a remote JMX client can read without the classes of the server.
	 */
	public static JMRuntimeException logAndCreateJMXRuntimeException(final ILogCode code, final Class<?> clazz,
			final RuntimeException cause, final String msg) {
		ExamLogger.getLogger(clazz).error(code, cause, msg);
		// Only the message text reaches the client. If the cause has no message, the text ends in
		// "null".
		return new JMRuntimeException(msg + ": " + cause.getMessage());
	}

}
