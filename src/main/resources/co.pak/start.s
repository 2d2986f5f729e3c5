M/s1.pak
6/map1.s
