/*
 * Wraps a read request so that its execute step runs on the ZenlaFenDispatcher's executor while
 * the caller blocks for the result. Setters and prepare methods forward to the delegate on the
 * calling thread and return this wrapper, so a fluent chain ends in this class's execute. The
 * delegate's response is wrapped in an FFReadResponseDispatcher, which routes its own data reads
 * through the same executor.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFReadRequest;

import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Wraps an FFReadRequest in a facade that dispatches FF API calls to an ExecutorService.
 * See ZenlaFenDispatcher and FFReadResponseDispatcher to see how the embedded Executor 
 * is used.
 */
public class FFReadRequestDispatcher implements FFReadRequest {

        /**
         * The wrapped request; all request state and behaviour apart from the threading and getFF
         * come from it.
         */
        private FFReadRequest delegate;
        private ZenlaFenDispatcher ff;
        /**
         * Holds the outer instance so the anonymous Callable in execute can hand it to the
         * response wrapper.
         */
        private FFReadRequestDispatcher self;
        
       	public FFReadRequestDispatcher(ZenlaFenDispatcher ff, FFReadRequest delegate) {
        	this.ff = ff;
        	this.self = this;
        	this.delegate = delegate;
        }

		@Override
		public FFReadResponseDispatcher execute() throws FFException {
			try {
				// Future.get blocks this thread until delegate.execute has finished on an executor
				// thread, so the call stays synchronous for the caller.
				return this.ff.getExecutor().submit(new Callable<FFReadResponseDispatcher>() {
						
					  @Override
					  public FFReadResponseDispatcher call() throws Exception {
						if(ff.isDebug()) {
							System.out.println("FFReadRequestDispatcher.execute() - running in thread " + Thread.currentThread().getName());
						}
						return new FFReadResponseDispatcher(ff,self,delegate.execute());
					  }
				}).get();
				
			} catch(Throwable t) {
				// Future.get wraps whatever the Callable throws in an ExecutionException, so the
				// cause is the delegate's own exception; an FFException thrown by delegate.execute
				// is rethrown as that same FFException.
				if(t.getCause() != null && t.getCause() instanceof FFException) {
					throw (FFException)t.getCause();
				} else {
					// Anything else, such as an interrupt while waiting, a rejected submission or
					// a non-FFException failure inside the task, becomes a new FFException
					// carrying the original as its cause.
					throw new FFException("FFReadRequestDispatcher.execute() : executor.submit() caught exception " + t.toString(),t);
				}
			}
		}

		@Override
		public boolean isCacheResponse() {
			return this.delegate.isCacheResponse();
		}

		@Override
		public FFReadRequestDispatcher setCacheResponse(boolean cacheResponse) throws FFNoLocalStorageException {
			// Returning this rather than the delegate's result keeps chained calls on the wrapper,
			// so the later execute still goes through the executor.
			this.delegate.setCacheResponse(cacheResponse);
			return this;
		}


		/* (non-Javadoc)
		 * @see com.zenlafen.ffef.FFReadRequest#isUseCachedOnly()
		 */
		@Override
		public boolean isUseCachedOnly() {
			return this.delegate.isUseCachedOnly();
		}

		/* (non-Javadoc)
		 * @see com.zenlafen.ffef.FFReadRequest#setUseCachedOnly(boolean)
		 */
		@Override
		public FFReadRequestDispatcher setUseCachedOnly(boolean useCachedOnly) throws FFNoLocalStorageException {
			this.delegate.setUseCachedOnly(useCachedOnly);
			return this;
		}

		/* (non-Javadoc)
		 * @see com.zenlafen.ffef.FFReadRequest#isUseCachedIfCached()
		 */
		@Override
		public boolean isUseCachedIfCached() {
			return this.delegate.isUseCachedIfCached();
		}

		/* (non-Javadoc)
		 * @see com.zenlafen.ffef.FFReadRequest#setUseCachedIfCached(boolean)
		 */
		@Override
		public FFReadRequestDispatcher setUseCachedIfCached(boolean useCachedIfCached)  throws FFNoLocalStorageException {
			this.delegate.setUseCachedIfCached(useCachedIfCached);
			return this;
		}

		/* (non-Javadoc)
		 * @see com.zenlafen.ffef.FFReadRequest#isUseCachedIfOffline()
		 */
		@Override
		public boolean isUseCachedIfOffline() {
			return this.delegate.isUseCachedIfOffline();
		}

		/* (non-Javadoc)
		 * @see com.zenlafen.ffef.FFReadRequest#setUseCachedIfOffline(boolean)
		 */
		@Override
		public FFReadRequestDispatcher setUseCachedIfOffline(boolean useCachedIfOffline)  throws FFNoLocalStorageException {
			this.delegate.setUseCachedIfOffline(useCachedIfOffline);
			return this;
		}

		@Override
		public String getQueryName() {
			return this.delegate.getQueryName();
		}

		@Override
		public FFReadRequestDispatcher setQueryName(String queryName) {
			this.delegate.setQueryName(queryName);
			return this;
		}

		/**
		 * Prepare calls only configure the delegate and run on the calling thread; no executor
		 * work happens until execute.
		 */
		@Override
		public FFReadRequestDispatcher prepareGetFromURL(URL url) {
			this.delegate.prepareGetFromURL(url);
			return this;
		}

		@Override
		public FFReadRequestDispatcher prepareGetFromUri(String uri) {
			this.delegate.prepareGetFromUri(uri);
			return this;
		}

		@Override
		public FFReadRequestDispatcher prepareGetFromCollection(String uri) {
			this.delegate.prepareGetFromCollection(uri);
			return this;
		}

		@Override
		public FFReadRequestDispatcher prepareGetFromExtension(String uri) {
			this.delegate.prepareGetFromExtension(uri);
			return this;
		}

		@Override
		public FFReadRequestDispatcher prepareGrabBagGetAll(Object parentObj,
				String gbName) throws FFException {
			this.delegate.prepareGrabBagGetAll(parentObj, gbName);
			return this;
		}

		@Override
		public FFReadRequestDispatcher prepareGrabBagGetAllForQuery(
				Object parentObj, String gbName, String query)
				throws FFException {
			this.delegate.prepareGrabBagGetAllForQuery(parentObj, gbName, query);
			return this;
		}

		/**
		 * The return type narrows the interface's to ZenlaFenDispatcher, which Java's covariant
		 * return types allow.
		 */
		@Override
		public ZenlaFenDispatcher getFF() {
			// Returns the dispatcher, not the delegate's ZenlaFen instance.
			return ff;
		}

}
