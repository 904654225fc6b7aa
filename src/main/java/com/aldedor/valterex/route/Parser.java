package com.aldedor.valterex.route;

/**
 * parse() takes no arguments, so each implementation must already hold the response it turns into
 * a Route.
 */
public interface Parser {
    /**
     * Implementation of this interface should contain the response parsing method
     *
     * @return parsed route
     */
    abstract Route parse();
}
