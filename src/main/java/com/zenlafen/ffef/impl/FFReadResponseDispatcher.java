/*
 * Wraps a read response so that each method fetching objects or raw bytes runs on the
 * ZenlaFenDispatcher's executor while the caller blocks on the result. Status accessors and the
 * null-response flag go straight to the delegate on the calling thread. Worker exceptions are
 * unwrapped as in FFReadRequestDispatcher, so a delegate FFException reaches the caller unchanged.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFReadResponse;
import com.zenlafen.ffef.ZenlaFen;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Wraps an FFReadResponse in a facade that dispatches FF API calls to an ExecutorService.
 * See ZenlaFenDispatcher and FFReadRequestDispatcher to see how the embedded Executor
 * is used.
 */
public class FFReadResponseDispatcher implements FFReadResponse {
	
	private ZenlaFenDispatcher ff;
	private FFReadRequestDispatcher request;
	/**
	 * The response produced by delegate.execute on the executor thread.
	 */
	private FFReadResponse delegate;
	
	public FFReadResponseDispatcher(ZenlaFenDispatcher ff, FFReadRequestDispatcher request, FFReadResponse delegate) {
		this.ff = ff;
		this.request = request;
		this.delegate = delegate;
	}
	
	@Override
	public boolean responseCameFromCache() {
		return this.delegate.responseCameFromCache();
	}

	@Override
	public FFReadResponse setNullResponseAllowed(boolean nullResponseAllowed) {
		this.delegate.setNullResponseAllowed(nullResponseAllowed);
		// Returns this wrapper, not the delegate, so a chained getObj still runs through the
		// executor.
		return this;
	}

	@Override
	public boolean isNullResponseAllowed() {
		return this.delegate.isNullResponseAllowed();
	}

	@Override
	public <T> List<T> getObjs() throws FFException {
		try {
			// Blocks until delegate.getObjs completes on an executor thread; the list comes back
			// as the delegate built it.
			return this.ff.getExecutor().submit(new Callable<List<T>>() {
						
				  @Override
				  public List<T> call() throws Exception {
					if(ff.isDebug()) {
						System.out.println("FFReadResponseDispatcher.getObjs() - running in thread " + Thread.currentThread().getName());
					}
					return delegate.getObjs();
				  }
			}).get();
			
		} catch(Throwable t) {
			// The ExecutionException from Future.get is peeled off so a delegate FFException
			// propagates as is; other failures are wrapped in a new FFException.
			if(t.getCause() != null && t.getCause() instanceof FFException) {
				throw (FFException)t.getCause();
			} else {
				throw new FFException("FFReadResponseDispatcher.getObjs() : executor.submit() caught exception " + t.toString(),t);
			}
		}
	}

	@Override
	public <T> T getObj() throws FFException {
		try {
			return this.ff.getExecutor().submit(new Callable<T>() {
						
				  @Override
				  public T call() throws Exception {
					if(ff.isDebug()) {
						System.out.println("FFReadResponseDispatcher.getObj() - running in thread " + Thread.currentThread().getName());
					}
					// T is inferred from the caller's assignment, so a mismatched type surfaces as
					// a ClassCastException where the result is used, outside this try block.
					return delegate.getObj();
				  }
			}).get();
			
		} catch(Throwable t) {
			if(t.getCause() != null && t.getCause() instanceof FFException) {
				throw (FFException)t.getCause();
			} else {
				throw new FFException("FFReadResponseDispatcher.getObj() : executor.submit() caught exception " + t.toString(),t);
			}
		}
	}

	@Override
	public ZenlaFen getFF() {
		// Returns the dispatcher given at construction rather than the delegate's ZenlaFen.
		return this.ff;
	}

	@Override
	public byte[] getRawResponse() throws FFException {
		try {
			return this.ff.getExecutor().submit(new Callable<byte[]>() {
						
				  @Override
				  public byte[] call() throws Exception {
					if(ff.isDebug()) {
						System.out.println("FFReadResponseDispatcher.getRawResponse() - running in thread " + Thread.currentThread().getName());
					}
					return delegate.getRawResponse();
				  }
			}).get();
			
		} catch(Throwable t) {
			if(t.getCause() != null && t.getCause() instanceof FFException) {
				throw (FFException)t.getCause();
			} else {
				throw new FFException("FFReadResponseDispatcher.getRawResponse() : executor.submit() caught exception " + t.toString(),t);
			}
		}
	}

	@Override
	public String getStatusMessage() {
		// Read directly from the delegate on the calling thread, with no executor hop.
		return this.delegate.getStatusMessage();
	}

}
