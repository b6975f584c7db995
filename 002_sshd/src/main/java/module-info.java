/**
 * Declares the runner module's dependencies and registers SshdComponent as its provider of the
 * Component service.
 */
module org.evdevia.svc.runner.sshd {
    requires jdk.net;
    requires org.evdevia.svc.api;
    requires org.slf4j;
    requires org.jline;
	requires org.apache.sshd.osgi;
	requires net.i2p.crypto.eddsa;
	requires org.evdevia.parsercombinators;
	requires org.apache.commons.cli;

    provides org.evdevia.svc.api.Component with org.evdevia.svc.runner.sshd.SshdComponent;
}
