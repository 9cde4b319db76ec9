package com.beldetia.ijc.admintool.spi;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Factory for {@link Operation}.
 * 
 * @param <T> the type of the operation, this factory creates
 */
public interface OperationFactory<T extends Operation<?>> {

    /**
     * The name of the operation, that creates the {@link Operation}. The name is used for identification, therefore
     * it can be used only once over all created operations. The name should not contain spaces and should also be
     * very short.
     * 
     * @return the name of the operation
     */
    String getOperationName();

    /**
     * The hint message of the operation, that creates the {@link Operation}. This should describe what this operation
     * does in a <i>single</i> <b>short</b> sentence.
     * 
     * @return the hint message of the operation
     */
    String getOperationHint();

    /**
     * Returns the valid command-line options.
     * @return the valid command-line options
     */
    Options getCliOptions();

    /**
     * Returns the operation, that can be given to the {@link Operations#run(com.beldetia.ijc.admintool.spi.Operation, 
     * com.beldetia.ijc.admintool.api.Observer, boolean)} method.
     * @return the operation
     */
    T getOperation();
    
    /**
     * Returns the operation that can be given to the {@link Operations#run(com.beldetia.ijc.admintool.spi.Operation, 
     * com.beldetia.ijc.admintool.api.Observer, boolean)} method, having read and set the parameters from the given
     * command line.
     * 
     * @param cl the command line
     * @return the operation
     * @throws IllegalArgumentException if one of the command line arguments are incorrect
     */
    T getOperation(CommandLine cl);
}
