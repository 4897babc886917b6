package merlin.data.egress.agents;
