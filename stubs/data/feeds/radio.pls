[playlist]
NumberOfEntries=1
File1={base}/media/stubfm.mp3
Title1=Stub FM
Length1=-1
Version=2
