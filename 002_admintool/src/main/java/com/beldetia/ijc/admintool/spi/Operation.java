package com.beldetia.ijc.admintool.spi;

import com.beldetia.ijc.admintool.SpiTrampoline;
import com.beldetia.ijc.admintool.api.Observer;
import com.google.common.base.Preconditions;

/**
 * Base class for all executable operations. This class belongs to the SPI package, so implementations can extend this
 * class. Instances of this class will be created by {@link OperationFactory}s.
 *
 * @param <R> the result type of the {@link #execute(com.beldetia.ijc.admintool.spi.OperationLogger)} method
 */
public abstract class Operation<R> {
    
    static {
        // This runs when Operation is first initialized. It gives the API side access to the
        // protected execute and renderCommandLine without making them public.
        SpiTrampoline.register(new SpiTrampoline() {
            @Override
            public <R> R executeOperation(Operation<R> operation, Observer observer, boolean verbose) {
                // Each run gets a new OperationLogger bound to this observer and verbose flag. Its
                // constructor is package-private, so operations cannot create one themselves.
                return operation.execute(new OperationLogger(observer, verbose));
            }

            @Override
            public String renderCommandLine(Operation<?> operation) {
                return operation.renderCommandLine();
            }
        });
    }
    
    /**
     * Creates new operation.
     * 
     * @param factory the factory, that creates this class for each use
     */
    protected Operation(OperationFactory<? extends Operation<R>> factory) {
        // A null factory throws NullPointerException. getName reads the name from the factory on
        // every call.
        this.factory = Preconditions.checkNotNull(factory, "factory");
    }
    
    /**
     * The name of the operation. It's the name by what the user can select the operation on the command line
     * 
     * @return the name of the operation
     */
    public final String getName() {
        return factory.getOperationName();
    }

    /**
     * The starting point of the operation.
     * @param out the observer, that will be notified on progress
     * @throws OperationException when the operation throws an exception.
     * @return the result of the operation
     */
    protected abstract R execute(OperationLogger out) throws OperationException;
    
    /**
     * Returns the command line representation of the current operation.
     * 
     * @return the command line representation of the current operation
     * @throws OperationException when the operation fails
     */
    protected abstract String renderCommandLine() throws OperationException;
    
    private final OperationFactory<? extends Operation<?>> factory;
    
}
