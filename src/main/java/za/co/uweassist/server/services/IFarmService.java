package za.co.uweassist.server.services;

public interface IFarmService<J extends IFarmService<J>>
{
}
