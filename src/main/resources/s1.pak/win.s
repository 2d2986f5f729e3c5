4你赢了。,1000,false
E
