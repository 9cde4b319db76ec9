/*
 * Finds operation factories and runs operations. Factories are discovered through the NetBeans
 * Lookup on first use and cached by operation name in a per-instance map, guarded by synchronizing
 * on that map. Running and command-line rendering both go through SpiTrampoline.get, so an
 * implementation must be registered first. The shared default instance runs operations on the
 * calling thread; instances from get(ExecutorService) submit them to that executor.
 */
package com.beldetia.ijc.admintool.api;

import com.beldetia.ijc.admintool.SpiTrampoline;
import com.beldetia.ijc.admintool.spi.Operation;
import com.beldetia.ijc.admintool.spi.OperationFactory;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.openide.util.Lookup;

public final class Operations {

    private static Operations syncronousOps = null;
    
    private final ExecutorService executorService;
    private final Map<String, OperationFactory<? extends Operation<?>>> operations = Maps.newHashMap();

    public static synchronized Operations getDefault() {
	if (syncronousOps == null) {
	    syncronousOps = new Operations(null);
	}
	return syncronousOps;
    }
    
    /**
     * Each call builds a new instance with its own factory cache.
     */
    public static Operations get(ExecutorService executorService) {
	return new Operations(executorService);
    }
    
    private Operations(ExecutorService executorService) {
	this.executorService = executorService;
    }

    public Collection<? extends OperationFactory<? extends Operation<?>>> getFactories() {
	synchronized (operations) {
	    return ImmutableSet.copyOf(getRegisteredFactories().values());
	}
    }
    
    public Operation<?> findOperation(String name) {
	synchronized (operations) {
	    OperationFactory<? extends Operation<?>> f = getRegisteredFactories().get(name);
	    return f.getOperation();
	}
    }

    public <T extends Operation<?>> T findOperation(Class<T> operationClass) {
	synchronized (operations) {
	    for (OperationFactory<? extends Operation<?>> f :
		    getRegisteredFactories().values()) {
		// Each factory creates an operation until one matches the class; hash map order decides
		// which of several matches is returned.
		Operation<?> o = f.getOperation();
		if (operationClass.isInstance(o)) {
		    return operationClass.cast(o);
		}
	    }
	    return null;
	}
    }
    
    /**
     * Example: operation "changeOwner" gives "ijcadmin changeOwner " followed by the rendered
     * arguments.
     */
    public String showCommandLine(Operation<?> operation) {
	StringBuilder sb = new StringBuilder();
	sb.append("ijcadmin ");
	sb.append(operation.getName());
	sb.append(" ");
	sb.append(SpiTrampoline.get().renderCommandLine(operation));
	return sb.toString();
    }
    
    public <R> Future<R> run(
	    final Operation<R> operation, final Observer observer, final boolean verbose) {
	
	if (executorService == null) {
	    // Runs on the calling thread and wraps the result in an already completed future, so an
	    // exception leaves run directly rather than through the future.
	    return Futures.immediateFuture(SpiTrampoline.get().executeOperation(operation, observer, verbose));
	}
	
	return executorService.submit(new Callable<R>() {

	    @Override
	    public R call() throws Exception {
		return SpiTrampoline.get().executeOperation(operation, observer, verbose);
	    }
	});
    }
    
    private Map<String, OperationFactory<? extends Operation<?>>> getRegisteredFactories() {
	// The map is filled only while it is empty; a factory whose name repeats an earlier one
	// replaces it.
	if (operations.isEmpty()) {
	    Collection<? extends OperationFactory<? extends Operation<?>>> opds =
		    Lookup.getDefault().lookupAll(OperationFactory.class);
	    
	    for (OperationFactory<? extends Operation<?>> opd : opds) {
		operations.put(opd.getOperationName(), opd);
	    }
	}
	
	return operations;
    }
    
}
