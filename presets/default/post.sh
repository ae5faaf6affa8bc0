FX
)
eval "convert \"\$1\" $fx \"\$2\""
