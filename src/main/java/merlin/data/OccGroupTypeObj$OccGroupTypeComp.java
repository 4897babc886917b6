package merlin.data;
