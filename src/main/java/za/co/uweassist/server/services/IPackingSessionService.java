package za.co.uweassist.server.services;

public interface IPackingSessionService<J extends IPackingSessionService<J>>
{
}
