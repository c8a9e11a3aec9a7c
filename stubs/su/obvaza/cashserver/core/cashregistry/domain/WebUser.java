package su.obvaza.cashserver.core.cashregistry.domain;

/** Stand-in for the cash server's web user, which can't be had here: its callers use none of its members. */
public class WebUser {
}
