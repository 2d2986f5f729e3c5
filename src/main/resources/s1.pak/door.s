H测试村二
3/m1.map,/t1.i
015,3
I
