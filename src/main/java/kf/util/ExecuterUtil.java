/*
 * Runs a list of Callable tasks on a caller-supplied ExecutorService through invokeAll and
 * collects their results in task order. One variant logs each failure and leaves null in that
 * task's slot, while the other rethrows the first failure it meets while walking the futures.
 */
package kf.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

/**
 * プログラムを並行実行する機能を提供する
 */
public class ExecuterUtil {

	private static final Logger logger =
		Logger.getLogger(ExecuterUtil.class);

	/**
	 * タスクを並行実行する<br>
	 * タスクが例外をスローした場合は無視する
	 * @param executor 並行実行するオブジェクト
	 * @param tasks タスク
	 * @return タスクの実行結果(失敗したタスクはnull)
	 */
	static public <V> List<V> invokeAllIgnoreException(ExecutorService executor,
							List<Callable<V>> tasks) {

		List<V> result = new ArrayList<V>();
		int len = tasks.size();

		// Pre-filling with nulls keeps the result the same size as tasks, so it still holds one
		// null per task if invokeAll throws below.
		for (int i = 0; i < len; ++i) {
			result.add(null);
		}

		try {

			List<Future<V>> executeResult = executor.invokeAll(tasks);

			for (int i = 0; i < len; ++i) {

				try {

					Future<V> future = executeResult.get(i);
					// invokeAll returns only after every task has finished, so get() here does not
					// wait on a running task.
					V result_i = future.get();
					result.set(i, result_i);

				} catch (InterruptedException e) {

					logger.warn("interrupted : " + i, e);
					result.set(i, null);

				} catch (ExecutionException e) {

					Throwable cause = e.getCause();
					logger.warn("exception in task : " + i, cause);
					result.set(i, null);
				}
			}

		} catch (InterruptedException e) {

			logger.warn("task interrupted.", e);

		} catch (RejectedExecutionException e) {

			logger.warn("task not executed.", e);
		}

		return result;
	}

	/**
	 * タスクを並行実行する<br>
	 * タスクが例外をスローした場合、その例外をスローする
	 * @param executor 並行実行するオブジェクト
	 * @param tasks タスク
	 * @return タスクの実行結果
	 */
	static public <V> List<V> invokeAll(ExecutorService executor,
							List<Callable<V>> tasks) throws Throwable {

		List<Future<V>> executeResult = executor.invokeAll(tasks);

		List<V> result = new ArrayList<V>();

		for (Future<V> future : executeResult) {

			try {

				// Futures are checked in list order, so if tasks 0 and 2 both fail, the cause from
				// task 0 is thrown.
				V result_i = future.get();
				result.add(result_i);

			} catch (ExecutionException e) {

				throw e.getCause();
			}
		}

		return result;
	}
}
