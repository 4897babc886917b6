package inferno.sim.path;
