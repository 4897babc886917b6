package inferno.data2.ai;
