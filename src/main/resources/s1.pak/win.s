4你赢了。,1000,false
E
9R1=2
1古奇,我该回家了。
d1,false
X古奇
a
