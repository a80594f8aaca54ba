// Stand-in for NeoForge 21.1's IPayloadHandler: what runs when a payload arrives.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
