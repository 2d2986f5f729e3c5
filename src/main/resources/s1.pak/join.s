9R1!2
1古奇,我和你一起走。
d1,true
C4,true,true
a
