/*
 * Holds the API domain as one public, mutable string field.
 */
package com.raltatro.pro.config;

public final class DomainConfig {
    public String apiDomain;
}
