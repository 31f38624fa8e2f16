/*
 * Wraps a connector model so that reads run on the caller's thread and are logged with their
 * results. Calls to connect and setPortList are numbered from a shared counter and handed to one
 * background thread. They return to the caller at once and run one at a time, in the order they
 * were submitted. The counter ties each ENTER log line to the EXIT line that the queued task
 * writes when it finishes.
 */
package kf.epf.connector;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kf.util.TextUtil;

import org.apache.log4j.Logger;

class ConnectorModelWrapper implements IConnectorModel {

	private final IConnectorModel model;
	/**
	 * With a single-thread executor, queued connects and port-list changes can never overlap or
	 * run out of order.
	 */
	private final ExecutorService queue = Executors.newSingleThreadScheduledExecutor();
	private static final Logger logger = Logger.getLogger(ConnectorModelWrapper.class);
	private long count = 0;

	ConnectorModelWrapper(IConnectorModel model) {
		this.model = model;
	}

	@Override
	public EpfConnectorConfig getConfig() {
		logger.info("ENTER : ");
		EpfConnectorConfig result = model.getConfig();
		logger.info("EXIT : " + TextUtil.logFormat(result));
		return result;
	}

	@Override
	public List<Integer> getPortList() {
		logger.info("ENTER : ");
		List<Integer> result = model.getPortList();
		logger.info("EXIT : " + TextUtil.logFormat(result));
		return result;
	}

	@Override
	public void connect() {
		final long current = count++;
		logger.info("ENTER : " + current);
		final Runnable run = new Runnable() {
			public void run() {
				model.connect();
				logger.info("EXIT : " + current);
			}
		};
		try {
			queue.execute(run);
		} catch (RejectedExecutionException e) {
			logger.warn("rejected", e);
		}
	}

	@Override
	public void setPortList(final List<Integer> portList) {
		final long current = count++;
		logger.info("ENTER : " + TextUtil.logFormat(current, portList));
		final Runnable run = new Runnable() {
			public void run() {
				model.setPortList(portList);
				logger.info("EXIT : " + current);
			}
		};
		try {
			queue.execute(run);
		} catch (RejectedExecutionException e) {
			logger.warn("rejected", e);
		}
	}
}
