/**
 * Declares the web server module: what it reads, which of its packages other modules can see, and
 * which startup services it contributes. Unqualified exports make a package public to every
 * module. The qualified exports and all of the opens are limited to Guice, the Vert.x integration,
 * MapStruct and Jackson, and the opens allow those modules deep reflection on non-public members.
 * The provides clauses register classes through the service loader, which works even though their
 * package is opened but not exported.
 */
module za.co.seltavia.web.server
{
    requires com.guicedee.guicedinjection;

    requires za.co.uweassist.messaging;
    requires za.co.uweassist.client;
    requires za.co.uweassist.constants;
    requires za.co.uweassist.web.dto;
    requires za.co.uweassist.server;

    requires org.mapstruct;

    requires com.fasterxml.jackson.datatype.jsr310;

    requires com.guicedee.activitymaster.fsdm.client;
    requires com.guicedee.activitymaster.cerialmaster.client;
    requires com.guicedee.activitymaster.fsdm;

    requires za.co.uweassist.config;

    requires org.apache.commons.io;
    requires com.guicedee.vertx;

    // A static requirement is needed at compile time only, so Lombok does not have to be present
    // when the module runs.
    requires static lombok;

    requires za.co.uweassist.messaging.server;
    requires com.jwebmp.client;
    requires com.guicedee.client;
    requires io.smallrye.mutiny;
    requires org.hibernate.reactive;

    // Exported to every module but opened only to the four named frameworks, so other modules can
    // use its public types but cannot reflect into private members.
    exports za.co.seltavia.web.server.farms;
    // Qualified export: only these four modules can compile against or link to this package's
    // public types.
    exports za.co.seltavia.web.server.staff to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    exports za.co.seltavia.web.server.packingsheds to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    exports za.co.seltavia.web.server.materials to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    exports za.co.seltavia.web.server.servers to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    exports za.co.seltavia.web.server.graders to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    exports za.co.seltavia.web.server.sessions to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    exports za.co.seltavia.web.server.packinstructions to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    exports za.co.seltavia.web.server.monitors to com.fasterxml.jackson.databind, com.google.guice, org.mapstruct, com.guicedee.vertx;
    exports za.co.seltavia.web.server;

    opens za.co.seltavia.web.server to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    // Opened but never exported, so the startup classes here are reached only by reflection from
    // the named modules and through the provides clauses below.
    opens za.co.seltavia.web.server.implementations to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    opens za.co.seltavia.web.server.staff to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    opens za.co.seltavia.web.server.farms to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    opens za.co.seltavia.web.server.packingsheds to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    opens za.co.seltavia.web.server.materials to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    opens za.co.seltavia.web.server.servers to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    opens za.co.seltavia.web.server.graders to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    opens za.co.seltavia.web.server.sessions to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    opens za.co.seltavia.web.server.packinstructions to com.google.guice, com.guicedee.vertx, org.mapstruct, com.fasterxml.jackson.databind;
    opens za.co.seltavia.web.server.monitors to com.fasterxml.jackson.databind, com.google.guice, org.mapstruct, com.guicedee.vertx;

    // The injection framework runs both classes after startup; their relative order is not set
    // here.
    provides com.guicedee.guicedinjection.interfaces.IGuicePostStartup with za.co.seltavia.web.server.implementations.WebServerQueuesStartup,
                                                                        za.co.seltavia.web.server.implementations.FarmSetupPostStartup;

    provides com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions with za.co.seltavia.web.server.implementations.WebServerPackagesScanInclude;
}
