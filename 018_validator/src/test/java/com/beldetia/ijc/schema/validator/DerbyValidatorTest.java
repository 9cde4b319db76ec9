package com.beldetia.ijc.schema.validator;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The validator chain on embedded Derby, each test in a new in-memory database.
 */
public class DerbyValidatorTest extends ValidatorChainTest {

    private static final AtomicInteger COUNT = new AtomicInteger();

    @Override
    protected ValidatorFixture fixture() throws Exception {
        return new ValidatorFixture("jdbc:derby:memory:validator" + COUNT.incrementAndGet() + ";create=true", null, null, "APP");
    }
}
