rem end of the curves
