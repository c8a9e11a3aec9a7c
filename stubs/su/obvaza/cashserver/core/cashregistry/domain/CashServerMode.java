package su.obvaza.cashserver.core.cashregistry.domain;

/** Stand-in for the cash server's mode, which can't be had here: its callers use none of its members. */
public class CashServerMode {
}
